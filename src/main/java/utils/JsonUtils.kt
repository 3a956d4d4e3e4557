package utils

import app.sdk.model.IntegrationMeta
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each entry becomes {"type": ..., "version": ...}, in list order.
 */
fun List<IntegrationMeta>.toJsonArray(): JSONArray =
    JSONArray(map { JsonBuilder().put("type", it.type).put("version", it.version).build() })

/**
 * The data, stamped with the time the request is made.
 */
fun wrapData(data: JSONObject): JSONObject = JsonBuilder(data).put("request_time", ThreadUtils.currentTime()).build()
