package inapp.cache

import app.model.InAppCampaign
import inapp.model.CachedCampaign
import org.json.JSONObject

/**
 * Reads stored campaigns and the campaign list's entries.
 */
internal class CampaignParser {

    /**
     * Throws on the first entry that is not a JSON object or that lacks campaign_id, template_type
     * or expiry_time.
     */
    fun parse(campaigns: List<String>): List<CachedCampaign> = campaigns.map { parse(it) }

    /**
     * Each call parses the whole text again; the result is not cached.
     */
    fun parse(campaign: String) = CachedCampaign(parseCampaign(JSONObject(campaign)))

    fun parse(assets: Map<String, JSONObject>): List<InAppAssets> = assets.map { (campaignId, json) ->
        InAppAssets(campaignId, json.keys().asSequence().associateWith { json.getString(it) })
    }

    /**
     * A campaign's meta: "campaign_id", "campaign_name", "template_type", "expiry_time" (UTC
     * seconds), "priority", "max_count", "delay", "delivery_type", "custom_payload" and, for a
     * triggered campaign, "trigger".
     */
    fun parseCampaign(json: JSONObject) = InAppCampaign(
        json.getString("campaign_id"),
        json.optString("campaign_name"),
        json.getString("template_type"),
        json.getLong("expiry_time"),
        json.optInt("priority", 0),
        json.optInt("max_count", 1),
        json.optLong("delay", 0),
        json.optString("delivery_type", "ONE_TIME"),
        json.optJSONObject("custom_payload"),
        json.optJSONObject("trigger")?.let { InAppCampaign.Trigger(it) },
        json
    )
}
