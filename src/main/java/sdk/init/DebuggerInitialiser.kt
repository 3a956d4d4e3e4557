package sdk.init

import android.content.Context
import app.sdk.model.SdkInstance
import logger.GlobalLogAdapter
import logger.Logger

/**
 * Sets up the debugger's logging: the SDK's shared logs reach every instance's log buffer
 * through one GlobalLogAdapter, registered once per process.
 */
internal class DebuggerInitialiser {
    private val tag = "Core_DebuggerInitialiser"

    fun initialise(context: Context, sdkInstance: SdkInstance) {
        // Checked and set under the class lock, so only the first caller in the process adds the
        // adapter, even when instances start in parallel.
        synchronized(DebuggerInitialiser::class.java) {
            if (isGlobalAdapterAdded) return
            isGlobalAdapterAdded = true
        }
        sdkInstance.logger.log { "$tag initialise() : adding the global log adapter" }
        // Gets the application context, so a passed-in activity is not held.
        Logger.addAdapter(GlobalLogAdapter(context.applicationContext))
    }

    private companion object {
        var isGlobalAdapterAdded = false
    }
}
