package requests

import org.json.JSONObject

/**
 * The query params sent with a request.
 */
class QueryParams(private val params: JSONObject) {
    /**
     * Returns the same object, so changes to it change these params.
     */
    fun toJson(): JSONObject = params
}
