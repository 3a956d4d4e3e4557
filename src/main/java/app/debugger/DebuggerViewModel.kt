/*
 * Holds the debugger screen's state as LiveData and changes it through the repository.
 * Construction runs init() on the SDK task handler. init() reads the stored debugger info and sets
 * status to ENABLED if isDebuggerLogEnabled accepts it at the current time. Otherwise it enables
 * logging with the constructor's level. It then posts the stored info, settings and config. The
 * public actions also run on the task handler and publish with postValue, so observers receive
 * results on the main thread after the background work ends.
 */
package app.debugger

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.sdk.model.SdkInstance
import utils.ThreadUtils
import logger.model.DebuggerLogConfig as DebuggerInfo
import logger.isDebuggerLogEnabled
import s5.Status
import t5.DebuggerRepository

/**
 * logLevel is used only by init(), and only when the stored info does not pass
 * isDebuggerLogEnabled.
 */
internal class DebuggerViewModel(
    private val logLevel: Int,
    private val sdkInstance: SdkInstance,
    private val repository: DebuggerRepository,
) : ViewModel() {
    private val tag = "SDKDebugger_1.0.0_DebuggerViewModel"

    /**
     * Stays LOADING until init(), enableDebuggerLogs or disableDebuggerLogs posts ENABLED or
     * DISABLED.
     */
    private val status = MutableLiveData(Status.LOADING)
    private val debuggerInfo = MutableLiveData<DebuggerInfo>()
    private val settings = MutableLiveData<DebuggerSettings>()
    private val config = MutableLiveData<DebuggerConfig>()

    init {
        init()
    }

    private fun init() = sdkInstance.taskHandler.execute {
        try {
            sdkInstance.logger.log { "$tag init(): " }

            val debuggerInfo = repository.getDebuggerInfo()

            // The check gets the current time so an expiry limit in the stored info can be
            // compared with now.
            if (isDebuggerLogEnabled(debuggerInfo, ThreadUtils.currentTimeMillis())) {
                status.postValue(Status.ENABLED)
            } else {
                // This queues a separate task, so the new enabled info is posted from that task
                // rather than from this block.
                enableDebuggerLogs(logLevel)
            }

            this.debuggerInfo.postValue(debuggerInfo)

            settings.postValue(repository.getSettings())

            config.postValue(repository.getConfig())
        } catch (t: Throwable) {
            // Any failure, including from the repository, is only logged, so status can stay
            // LOADING.
            sdkInstance.logger.log(1, t) { "$tag init(): " }
        }
    }

    /**
     * Clears the logs setting in the repository, then publishes DebuggerInfo.disabled() and
     * DISABLED so the screen shows the disabled state.
     */
    fun disableDebuggerLogs() = sdkInstance.taskHandler.execute {
        try {
            sdkInstance.logger.log { "$tag disableDebuggerLogs(): " }

            val disableInfo = DebuggerInfo.disabled()
            repository.disableLogs()
            debuggerInfo.postValue(disableInfo)
            status.postValue(Status.DISABLED)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag disableDebuggerLogs(): " }
        }
    }

    /**
     * Stores and publishes enabled info with a limit counted from the call time. For example, at
     * time 1,000,000 ms the limit is 8,200,000 ms.
     */
    fun enableDebuggerLogs(logLevel: Int) = sdkInstance.taskHandler.execute {
        try {
            sdkInstance.logger.log { "$tag enableDebuggerLogs(): logLevel = $logLevel" }

            // Logging stays enabled for two hours (7200000 ms).
            val enableInfo = DebuggerInfo(logLevel, true, ThreadUtils.currentTimeMillis() + 7200000L)
            repository.saveDebuggerInfo(enableInfo)
            repository.flush()
            debuggerInfo.postValue(enableInfo)
            status.postValue(Status.ENABLED)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag enableDebuggerLogs(): " }
        }
    }

    fun getDebuggerInfo(): LiveData<DebuggerInfo> = debuggerInfo

    fun getStatus(): LiveData<Status> = status

    fun getSettings(): LiveData<DebuggerSettings> = settings

    fun getConfig(): LiveData<DebuggerConfig> = config

    /**
     * This function will update the debugger expiry time.
     * @param [logLevel] log level needs to be set
     */
    fun updateDebuggerExpiry(logLevel: Int) = sdkInstance.taskHandler.execute {
        try {
            sdkInstance.logger.log { "$tag updateDebuggerExpiry(): " }
            // Despite its name, this value is the new expiry limit, two hours after now, not the
            // current time.
            val currentTime = ThreadUtils.currentTimeMillis() + 7200000L
            // Unlike enableDebuggerLogs, this posts no status change and does not call
            // repository.flush().
            debuggerInfo.postValue(
                DebuggerInfo(
                    level = logLevel,
                    isEnabled = true,
                    limit = currentTime
                )
            )
            // postValue applies later on the main thread, so the new info is saved as built here.
            repository.saveDebuggerInfo(
                DebuggerInfo(
                    level = logLevel,
                    isEnabled = true,
                    limit = currentTime
                )
            )
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag updateDebuggerExpiry(): " }
        }
    }
}
