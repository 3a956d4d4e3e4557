/*
 * A chainable wrapper over a JSONObject. Each put returns the builder and writes into the same
 * object that build returns, so an object passed in is changed in place and build makes no copy.
 */
package utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a JSON object, starting from [json] (changed in place).
 */
class JsonBuilder(private val json: JSONObject = JSONObject()) {
    /**
     * With org.json, a null value removes the key instead of storing a JSON null.
     */
    fun put(key: String, value: Any?) = apply { json.put(key, value) }

    fun putString(key: String, value: String?) = put(key, value)

    fun putBoolean(key: String, value: Boolean) = put(key, value)

    fun putObject(key: String, value: JSONObject?) = put(key, value)

    fun putJsonObject(key: String, value: JSONObject?) = put(key, value)

    fun putArray(key: String, jsonArray: JSONArray) = put(key, jsonArray)

    fun putJsonArray(key: String, jsonArray: JSONArray) = put(key, jsonArray)

    fun build(): JSONObject = json
}
