package app.model

import app.model.actions.InAppAction
import org.json.JSONObject

/**
 * A campaign as meta sync lists it: its identity, display rules, expiry (UTC seconds) and, for a
 * triggered campaign, its trigger conditions ([trigger]).
 */
open class InAppCampaign(
    val campaignId: String,
    val campaignName: String,
    val templateType: String,
    val expiryTime: Long,
    val priority: Int,
    val maxCount: Int,
    val delay: Long,
    val deliveryType: String,
    val customPayload: JSONObject?,
    val trigger: Trigger?,
    val json: JSONObject
) {
    /** A campaign's trigger conditions, as the evaluator takes them. */
    class Trigger(val triggerEvents: JSONObject)

    /**
     * Only the id and template type, keeping the JSON payload out of the string.
     */
    override fun toString() = "${javaClass.simpleName}(campaignId='$campaignId', templateType='$templateType')"
}

/**
 * A native campaign's payload: its view tree, from [primaryContainer] down, and what dismissing
 * it does.
 */
class NativeCampaign(
    meta: InAppCampaign,
    val primaryContainer: WidgetContainer?,
    val dismissAction: InAppAction?
) : InAppCampaign(
    meta.campaignId, meta.campaignName, meta.templateType, meta.expiryTime, meta.priority, meta.maxCount,
    meta.delay, meta.deliveryType, meta.customPayload, meta.trigger, meta.json
)

/**
 * An HTML campaign's payload: its page and the assets it loads ({"path": "url"}).
 */
class HtmlCampaign(meta: InAppCampaign, val htmlContent: String, val assets: Map<String, String>) : InAppCampaign(
    meta.campaignId, meta.campaignName, meta.templateType, meta.expiryTime, meta.priority, meta.maxCount,
    meta.delay, meta.deliveryType, meta.customPayload, meta.trigger, meta.json
)
