package inapp

import android.content.Context
import app.sdk.model.SdkInstance

/**
 * The in-app module's data; the module keeps none yet, so there is nothing to clear.
 */
object InAppDataCleaner {
    fun clearData(context: Context, sdkInstance: SdkInstance) {}
}
