/*
 * Routes a trigger point to the instance's TriggerController, taken from SdkComponentCache, so
 * callers need no reference to the controller.
 */
package trigger

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache

object TriggerHandler {
    fun onTrigger(context: Context, sdkInstance: SdkInstance, triggerPoint: TriggerPoint) {
        SdkComponentCache.getTriggerController(sdkInstance).onTrigger(context, triggerPoint)
    }
}
