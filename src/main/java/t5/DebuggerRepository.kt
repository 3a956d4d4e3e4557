package t5

import android.content.Context
import app.config.SdkConfigLoader
import app.debugger.DebuggerConfig
import app.debugger.DebuggerSettings
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import config.LevelSettings
import logger.model.DebuggerLogConfig
import utils.SdkUtils

/**
 * The debugger's view of an instance: its stored debugger log state, applied to the running
 * instance as it is saved, and its buffered logs.
 */
class DebuggerRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * A getter, so each use asks the cache again rather than holding one handler.
     */
    private val repository get() = SdkComponentCache.getApiHandler(context, sdkInstance)

    fun getDebuggerInfo(): DebuggerLogConfig = repository.getDebuggerLogConfig()

    /**
     * Stores the state; while it is on, the instance keeps its logs at its level.
     */
    fun saveDebuggerInfo(debuggerInfo: DebuggerLogConfig) {
        // Stored before the running config changes, so the state persists even when it is
        // disabled.
        repository.storeDebuggerLogConfig(debuggerInfo)
        // A disabled state leaves the running level as it is. disableLogs is what restores the
        // remote settings.
        if (debuggerInfo.isEnabled) {
            // The debugger's level replaces the log settings with logging forced on. The rest of
            // the config is copied unchanged.
            sdkInstance.sdkConfig = sdkInstance.sdkConfig.copy(levelSettings = LevelSettings(debuggerInfo.level, true))
        }
    }

    /**
     * Stores the state as off, and the instance goes back to the remote config's log settings.
     */
    fun disableLogs() {
        repository.storeDebuggerLogConfig(DebuggerLogConfig.disabled())
        // Reloads the stored config, so the level returns to what the remote config set.
        sdkInstance.sdkConfig = sdkInstance.sdkConfig.copy(
            levelSettings = SdkConfigLoader().load(context, sdkInstance).levelSettings
        )
    }

    /**
     * Sends the buffered logs.
     */
    fun flush() {
        SdkComponentCache.getInAppController(context, sdkInstance).flush()
    }

    fun getSettings() = DebuggerSettings(
        sdkInstance.instanceMeta.instanceId,
        if (sdkInstance.instanceMeta.isSticky) "TEST" else "LIVE",
        repository.getUniqueId()
    )

    fun getConfig() = DebuggerConfig(
        sdkInstance.sdkConfig.levelSettings.level,
        sdkInstance.sdkConfig.levelSettings.isEnabled,
        SdkUtils.getSdkVersion()
    )
}
