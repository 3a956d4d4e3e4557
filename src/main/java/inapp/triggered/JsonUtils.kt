package inapp.triggered

import org.json.JSONObject

/**
 * A null input gives an empty object, and changes to the result never reach the input.
 */
object JsonUtils {
    /**
     * The test session's data as it is sent: a copy of it.
     */
    fun toJson(testData: JSONObject?): JSONObject = JSONObject(testData?.toString() ?: "{}")
}
