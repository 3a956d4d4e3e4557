package inapp.meta

import org.json.JSONObject

/**
 * What a test session's campaign is: "general" or "smart", and its id and template type.
 */
class CampaignMeta(val category: String, val campaign: Campaign) {
    class Campaign(val id: String, val type: String)

    /**
     * Gives {"category": ..., "campaign": {"id": ..., "type": ...}}.
     */
    fun toJson(): JSONObject = JSONObject().put("category", category)
        .put("campaign", JSONObject().put("id", campaign.id).put("type", campaign.type))
}
