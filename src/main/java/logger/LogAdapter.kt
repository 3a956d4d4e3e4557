package logger

import logger.model.LogData

/**
 * Receives the logs a [Logger] dispatches.
 */
interface LogAdapter {
    /**
     * logData may be empty. throwable is null when no exception goes with the message.
     */
    fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    )

    fun isLoggable(level: Int): Boolean
}
