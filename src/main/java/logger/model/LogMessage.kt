package logger.model

/**
 * A buffered log's message with its data and stack trace.
 */
class LogMessage(val message: String, val fields: List<LogData>, val trace: String?)
