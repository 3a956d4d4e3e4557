package logger

import android.content.Context
import app.sdk.model.SdkInstance
import state.ModuleType

/**
 * Turns modules on per instance. The debugger and remote config both need the instance's logs
 * buffered for sending, so the first of them to be enabled adds the instance's log adapter.
 */
object ModuleManager {
    private val tag = "Core_ModuleManager"

    private val enabledModules = mutableMapOf<String, MutableSet<ModuleType>>()

    fun enableModule(context: Context, sdkInstance: SdkInstance, moduleType: ModuleType) {
        synchronized(enabledModules) {
            val modules = enabledModules.getOrPut(sdkInstance.instanceMeta.instanceId) { mutableSetOf() }
            // A module enabled again for the same instance returns here, so nothing is logged or
            // added twice.
            if (!modules.add(moduleType)) return
            sdkInstance.logger.log { "$tag enableModule() : $moduleType" }
            // Only the instance's first module adds the adapter, so enabling both modules adds one
            // adapter.
            if (modules.size == 1) sdkInstance.logger.addAdapter(SdkInstanceLogAdapter(context, sdkInstance))
        }
    }
}
