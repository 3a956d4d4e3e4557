package datareset

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache

/**
 * Before the instance's data is reset, what it has stored is sent, so nothing tracked is lost.
 */
object DataResetHandler {
    private const val TAG = "Core_DataResetHandler"

    fun reset(context: Context, sdkInstance: SdkInstance, reason: DataResetReason) {
        sdkInstance.logger.log { "$TAG reset() : $reason" }
        // Syncs through the instance's API handler; the reason is only logged.
        SdkComponentCache.getApiHandler(context, sdkInstance).syncData()
    }
}
