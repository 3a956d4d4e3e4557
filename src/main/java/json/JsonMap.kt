package json

import org.json.JSONObject

/**
 * A copy of the attributes, name to value, that can be added to without changing them.
 */
fun jsonToMap(json: JSONObject): JSONObject = JSONObject(json.toString())
