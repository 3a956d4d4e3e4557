package requests

import org.json.JSONObject

/**
 * A batch of tracked data; [meta]'s JSON is the batch, sent with its query params.
 */
class ReportAddRequest(
    val appId: String,
    val networkDataEncryptionKey: String?,
    val requestId: String,
    val meta: Meta,
    val requestConfig: RequestConfig,
    val shouldCloseConnectionAfterRequest: Boolean,
    private val isIntegration: Boolean
) {
    fun isIntegration() = isIntegration

    class Meta(private val batch: JSONObject, val queryParams: JSONObject) {
        /**
         * Returns the batch itself, not a copy.
         */
        fun toJson(): JSONObject = batch
    }

    /**
     * syncData always passes false.
     */
    class RequestConfig(val shouldEncrypt: Boolean)
}
