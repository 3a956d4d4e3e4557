package push

import android.content.Context
import android.os.Bundle
import app.sdk.model.SdkInstance

object PushHelper {
    private const val TAG = "Core_PushHelper"

    /**
     * Push payloads are shown by the push module, which this build does not hold yet.
     */
    fun handlePushPayload(context: Context, pushPayload: Bundle, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(2) { "$TAG handlePushPayload() : push module not available" }
    }
}
