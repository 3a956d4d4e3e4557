package logger.model

/**
 * One buffered log: its level name, the UTC time it was made and its content.
 */
class LogRecord(val logType: String, val sentTime: String, val content: LogMessage)
