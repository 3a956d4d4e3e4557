package app.trigger.model

import org.json.JSONObject

/**
 * A campaign's trigger conditions as its module hands them to the evaluator, with the time the
 * campaign expires (UTC millis).
 */
class CampaignTrigger(val campaignId: String, val trigger: JSONObject, val expiryTime: Long)
