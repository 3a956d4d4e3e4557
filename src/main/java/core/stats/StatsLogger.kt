package core.stats

import android.content.Context
import compliance.SdkComponentCache
import compliance.SdkInstanceRegistry

object StatsLogger {
    /**
     * Syncs the data of the instance with [appId], if one is registered.
     */
    fun syncData(context: Context, appId: String) {
        // An app id with no registered instance is ignored, and nothing is synced.
        val sdkInstance = SdkInstanceRegistry.getAllInstances()[appId] ?: return
        SdkComponentCache.getCoreController(sdkInstance).syncData(context)
    }
}
