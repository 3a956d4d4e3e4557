/*
 * Builds a new RichPushHandlerImpl on each createHandler call and returns its build result, bound
 * to the instance given at construction.
 */
package richpush

import android.content.Context
import handler.RichPushHandlerImpl
import push.richpush.NotificationData
import push.richpush.RichPushTemplateState
import app.sdk.model.SdkInstance

class RichPushHandlerProvider constructor(private val sdkInstance: SdkInstance) {

    internal fun createHandler(context: Context, metaData: NotificationData): RichPushTemplateState {
        val richPushHandler = RichPushHandlerImpl()
        return richPushHandler.build(context, metaData, sdkInstance)
    }
}
