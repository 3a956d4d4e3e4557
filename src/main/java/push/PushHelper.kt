/*
 * Tags a push payload with the instance's id and hands it to the push controller to show.
 */
package push

import android.content.Context
import android.os.Bundle
import app.sdk.model.SdkInstance
import com.moengage.pushbase.internal.PushController
import core.PushUtils

object PushHelper {
    /**
     * Shows the payload as the instance's notification.
     */
    fun handlePushPayload(context: Context, pushPayload: Bundle, sdkInstance: SdkInstance) {
        // The payload is changed in place, so the id stays in the caller's Bundle too.
        pushPayload.putString(PushUtils.KEY_APP_ID, sdkInstance.instanceMeta.instanceId)
        PushController.getInstance().showNotification(context, pushPayload)
    }
}
