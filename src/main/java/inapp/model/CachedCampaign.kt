package inapp.model

import app.model.InAppCampaign

/**
 * A stored campaign, as the cache holds it.
 */
class CachedCampaign(val campaignMeta: InAppCampaign) {
    /**
     * Shows only the campaign id, so printing it never shows the payload.
     */
    override fun toString() = "CachedCampaign(${campaignMeta.campaignId})"
}
