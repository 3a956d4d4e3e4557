/*
 * Fans each log entry out to every registered SDK instance whose level settings accept its level,
 * submitting it to that instance's in-app controller.
 */
package logger

import android.content.Context
import compliance.SdkComponentCache
import compliance.SdkInstanceRegistry
import app.sdk.model.SdkInstance
import logger.model.LogData

class GlobalLogAdapter(private val context: Context) : LogAdapter {
    /**
     * isLogEnabled requires the settings to be enabled and their level to be at or above logLevel.
     */
    private fun SdkInstance.isEnabledFor(logLevel: Int): Boolean {
        return isLogEnabled(sdkConfig.levelSettings, logLevel)
    }

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        try {
            SdkInstanceRegistry.getAllInstances().values.forEach {
                if (it.isEnabledFor(level)) {
                    SdkComponentCache.getInAppController(context, it).submitLog(level, message, logData, throwable)
                }
            }
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Always true, so filtering happens per instance inside log rather than here.
     */
    override fun isLoggable(level: Int): Boolean = true
}
