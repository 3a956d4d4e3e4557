package inapp.meta

import org.json.JSONObject

/**
 * What the app learns of a campaign it shows itself, or of a nudge.
 */
open class SelfHandledCampaignMeta(
    val instanceId: String,
    val campaignId: String,
    val triggerEvent: String?,
    val maxCount: Int,
    val priority: Int,
    val type: String,
    val deliveryType: String,
    val expiryTime: Long,
    val customPayload: JSONObject?
)

/**
 * A nudge's meta, with the delay before it shows.
 */
class NonIntrusiveCampaignMeta(
    instanceId: String,
    campaignId: String,
    triggerEvent: String?,
    maxCount: Int,
    val delay: Long,
    priority: Int,
    type: String,
    deliveryType: String,
    expiryTime: Long,
    customPayload: JSONObject?
) : SelfHandledCampaignMeta(instanceId, campaignId, triggerEvent, maxCount, priority, type, deliveryType, expiryTime, customPayload)
