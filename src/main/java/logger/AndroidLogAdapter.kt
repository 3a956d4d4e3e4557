/*
 * Prints log entries to the Android system log through printLog, with the message and its LogData
 * merged into one string.
 */
package logger

import core.DebugConfig
import logger.model.LogData

class AndroidLogAdapter : LogAdapter {
    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        try {
            // The sub-tag is dropped, so entries carry only the tag; any failure while printing is
            // swallowed.
            printLog(level, tag, "", logData.formatLogData(message), throwable)
        } catch (ignore: Throwable) {
        }
    }

    override fun isLoggable(level: Int): Boolean {
        // Only the build type and the logging switch decide; the level is never checked, so every
        // level passes when logging is allowed.
        return if (DebugConfig.isDebugBuild() || DebugConfig.isReleaseBuild()) {
            DebugConfig.isLoggingAllowed()
        } else {
            false
        }
    }
}
