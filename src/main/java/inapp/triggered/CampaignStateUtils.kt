package inapp.triggered

import inapp.cache.CampaignParser
import inapp.cache.InAppAssets
import inapp.cache.InAppRepository
import inapp.meta.CampaignMeta
import inapp.model.CampaignState

/**
 * The stored test session ({"campaign_id", "start_time", "campaign"}), if there is one.
 */
internal fun InAppRepository.createCampaignState(): CampaignState? =
    testSession?.let { CampaignState(it.getString("campaign_id"), it.getLong("start_time")) }

/**
 * What the test session's campaign is: "smart" when it has a trigger, else "general".
 */
internal fun InAppRepository.createContextData(campaignState: CampaignState?, parser: CampaignParser): CampaignMeta? {
    // This returns null with no stored campaign or with no campaign state; the campaign is parsed
    // again on every call.
    val campaign = testSession?.optJSONObject("campaign") ?: return null
    if (campaignState == null) return null
    val meta = parser.parseCampaign(campaign)
    return CampaignMeta(if (meta.trigger != null) "smart" else "general", CampaignMeta.Campaign(meta.campaignId, meta.templateType))
}

/**
 * A repeated campaignId keeps the last assets.
 */
internal fun List<InAppAssets>.toCampaignMap(): Map<String, InAppAssets> = associateBy { it.campaignId }
