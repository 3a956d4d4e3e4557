package requests

import logger.model.LogRecord

/**
 * A batch of logs, sent under [path] (the app id).
 */
class LogRequest(
    val path: String,
    val networkDataEncryptionKey: String?,
    val queryParams: QueryParams,
    private val logs: List<LogRecord>
) {
    /**
     * Returns the list that was passed in; nothing is copied.
     */
    fun logs() = logs
}
