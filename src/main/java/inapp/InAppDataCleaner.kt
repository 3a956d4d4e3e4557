package inapp

import android.content.Context
import app.sdk.model.SdkInstance
import inapp.triggered.InAppModule

/**
 * The in-app module's data: its stored campaigns and test session, what it caches of them, and
 * its trigger paths.
 */
object InAppDataCleaner {
    fun clearData(context: Context, sdkInstance: SdkInstance) {
        val repository = InAppModule.getRepository(context, sdkInstance)
        repository.clearData()
        InAppModule.getCache(sdkInstance).populateFromRepository(repository)
        InAppModule.getTriggeredInAppHandler(context, sdkInstance).deleteData()
    }
}
