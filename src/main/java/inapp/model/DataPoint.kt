/*
 * Holds one recorded event and writes it as JSON; a null meta leaves the meta key out.
 */
package inapp.model

import inapp.meta.CampaignMeta
import org.json.JSONObject

/**
 * A recorded test session event.
 */
class DataPoint(val name: String, val payload: JSONObject, val meta: CampaignMeta?, val time: Long) {
    fun toJson(): JSONObject = JSONObject().put("name", name).put("attributes", payload).put("time", time)
        .put("meta", meta?.toJson())
}
