/*
 * Builds the JSON bodies that ApiManager sends, with one builder method per request type. Most
 * methods assemble fields through JsonBuilder and nest query params under "query_params". The log
 * payload converts each log record on its own and skips records whose conversion fails, so one bad
 * record does not lose the batch.
 */
package app.api

import meta.RequestMeta
import model.DevicePreferences
import app.sdk.model.SdkInstance
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import logger.model.LogRecord as LogEntry
import requests.ConfigApiRequest
import requests.DeleteUserRequest
import requests.DeviceAddRequest
import requests.LogRequest
import utils.JsonBuilder
import utils.toJsonArray
import utils.wrapData

internal class PayloadBuilder {

    private val tag = "Core__PayloadBuilder"

    /**
     * Produces {"data": wrapData({"app_key": appId})}.
     */
    @Throws(JSONException::class)
    fun wrapAppPayload(appId: String): JSONObject {
        return JSONObject().put(
            "data", wrapData(data = appKeyPayload(appId))
        )
    }

    fun appKeyPayload(appId: String): JSONObject {
        val jsonBuilder = JsonBuilder().put("app_key", appId)
        return jsonBuilder.build()
    }

    @Throws(JSONException::class)
    fun deviceAddPayload(request: DeviceAddRequest): JSONObject {
        // The builder starts from meta.queryParams at the top level; queryParamsAll is then nested
        // under "query_params".
        val jsonBuilder = JsonBuilder(request.meta.queryParams)
        jsonBuilder.apply {
            putObject("meta", buildMeta(request.meta.requestMeta))
            putObject("query_params", request.meta.queryParamsAll)
        }

        return jsonBuilder.build()
    }

    private fun buildMeta(meta: RequestMeta): JSONObject {
        val jsonBuilder = JsonBuilder()
        jsonBuilder.apply {
            put("bid", meta.bid)
                .put("request_time", meta.requestTime)
                .putObject("dev_pref", meta.devicePreferences.toJson())
            // "integrations" is omitted when the list is empty.
            if (meta.integrations.isNotEmpty()) {
                putArray("integrations", meta.integrations.toJsonArray())
            }
        }
        return jsonBuilder.build()
    }

    private fun DevicePreferences.toJson(): JSONObject {
        // e_t_p is the negation of encrypted, e.g. encrypted=true gives "e_t_p": false.
        return JsonBuilder().putBoolean("e_t_p", !encrypted).build()
    }

    @Throws(JSONException::class)
    fun configPayload(request: ConfigApiRequest): JSONObject {
        val jsonBuilder = JsonBuilder()
        // "meta" appears only when integrations is non-empty; otherwise the body is just
        // {"query_params": {…}}.
        jsonBuilder.putObject("query_params", request.meta.queryParams.toJson())
        if (request.integrations.isNotEmpty()) {
            val meta = JsonBuilder()
            meta.putArray("integrations", request.integrations.toJsonArray())
            jsonBuilder.putObject("meta", meta.build())
        }
        return jsonBuilder.build()
    }

    fun logRequestPayload(sdkInstance: SdkInstance, logRequest: LogRequest): JSONObject = JsonBuilder().apply {
        putObject("query_params", logRequest.queryParams.toJson())
        val jsonArray = JSONArray()
        for (log in logRequest.logs()) {
            val logJson = remoteLogToJson(sdkInstance = sdkInstance, log = log)
            // Records that fail conversion come back null and are skipped, as are empty objects.
            if (logJson != null && logJson.length() != 0) {
                jsonArray.put(logJson)
            }
        }
        putArray("logs", jsonArray = jsonArray)
    }.build()

    fun remoteLogToJson(sdkInstance: SdkInstance, log: LogEntry): JSONObject? = try {
        JsonBuilder().apply {
            put("msg", log.content.message)
            val fieldsArray = JSONArray()
            log.content.fields.forEach {
                try {
                    // Each field value is parsed as a JSON object, then as an array, then stored
                    // as the raw string. For example, "{\"a\":1}" becomes an object, "[1]" an
                    // array, and "abc" a string with an exception logged.
                    fieldsArray.put(JSONObject().put(it.key, JSONObject(it.value)))
                } catch (e: JSONException) {
                    try {
                        fieldsArray.put(JSONObject().put(it.key, JSONArray(it.value)))
                    } catch (e: JSONException) {
                        sdkInstance.logger.log(1, e) { "$tag remoteLogToJson() : " }
                        fieldsArray.put(JSONObject().put(it.key, it.value))
                    }
                }
            }
            // "object_data" and "trace" are added only when there is content.
            if (fieldsArray.length() != 0) {
                putArray("object_data", fieldsArray)
            }
            if (!log.content.trace.isNullOrBlank())
                put("trace", log.content.trace)
        }.build().let {
            // The message fields are nested under "lake_fields" next to log_type and sent_time.
            val json = JsonBuilder().put("log_type", log.logType)
                .put("sent_time", log.sentTime)
                .putObject("lake_fields", it)

            json.build()
        }
    } catch (t: Throwable) {
        // Any failure yields null, which logRequestPayload drops.
        sdkInstance.logger.log(1, t) { "$tag remoteLogToJson() : " }
        null
    }

    @Throws(JSONException::class)
    fun deleteUserPayload(request: DeleteUserRequest): JSONObject {
        return with(JsonBuilder()) {
            // identity_type is always "unique_id"; only the value comes from the request.
            put("identity_type", "unique_id")
            put("identity_value", request.meta.identityValue)
            putObject("query_params", request.meta.queryParams)
            build()
        }
    }
}
