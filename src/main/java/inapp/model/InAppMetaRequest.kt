package inapp.model

import request.RequestMeta
import org.json.JSONObject

/**
 * A request for the campaign list, with the push opt-in and, in a test session, its data.
 */
class InAppMetaRequest(meta: RequestMeta, private val pushOptInStatus: Boolean, private val testData: JSONObject?) :
    RequestMeta(meta.uniqueId, meta.sdkVersion, meta.deviceOs, meta.queryParams, meta.networkDataEncryptionKey, meta.deviceType(), meta.appVersion()) {
    /**
     * testData is null outside a test session.
     */
    fun pushOptInStatus() = pushOptInStatus

    fun testData() = testData
}
