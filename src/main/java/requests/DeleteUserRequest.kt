package requests

import org.json.JSONObject

/**
 * Unlike the other requests here, it holds no app id.
 */
class DeleteUserRequest(val networkDataEncryptionKey: String?, val meta: Meta) {
    /**
     * [identityValue] is the unique id of the user to delete.
     */
    class Meta(val requestId: String, val identityValue: String, val queryParams: JSONObject)
}
