package analytics

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache

/**
 * The analytics module's data: the user's session.
 */
object AnalyticsDataCleaner {
    /**
     * Ends the session.
     */
    fun flushData(context: Context, sdkInstance: SdkInstance) {
        // Flushing does the same as clearing; no separate flush step runs here.
        clearData(context, sdkInstance)
    }

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        // The controller comes from the component cache, so this clears the instance's shared
        // handler, not a new one.
        SdkComponentCache.getAnalyticsController(context, sdkInstance).clearData()
    }
}
