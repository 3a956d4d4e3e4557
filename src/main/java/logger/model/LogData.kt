package logger.model

/**
 * A key and value logged beside a message.
 */
class LogData(val key: String, val value: String)
