package requests

import meta.RequestMeta
import org.json.JSONObject

/**
 * CoreRepository.registerDevice passes a fresh random UUID as requestId on every call.
 */
class DeviceAddRequest(
    val appId: String,
    val networkDataEncryptionKey: String?,
    val requestId: String,
    val meta: Meta
) {
    /**
     * [queryParams] is the body the request is built on; [queryParamsAll] is sent beside it.
     */
    class Meta(val queryParams: JSONObject, val requestMeta: RequestMeta, val queryParamsAll: JSONObject)
}
