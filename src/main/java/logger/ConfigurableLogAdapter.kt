/*
 * Prints to the Android log, gated by a LogConfig that sets a level ceiling and whether release
 * builds may log.
 */
package logger

import config2.LogConfig
import core.DebugConfig
import logger.model.LogData

class ConfigurableLogAdapter(private val logConfig: LogConfig) : LogAdapter {
    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        try {
            // Unlike AndroidLogAdapter, this keeps the sub-tag, which printLog puts before the
            // message.
            printLog(level, tag, subTag, logData.formatLogData(message), throwable)
        } catch (ignore: Throwable) {
        }
    }

    override fun isLoggable(level: Int): Boolean {
        return if (logConfig.isEnabledForReleaseBuild || DebugConfig.isDebugBuild()) {
            // Levels run from 1 (error) to 5 (verbose), so a configured level of 3 passes errors,
            // warnings and info.
            logConfig.level >= level && DebugConfig.isLoggingAllowed()
        } else {
            false
        }
    }
}
