package inapp.visible

/**
 * A campaign on screen, with the app id of its instance.
 */
data class VisibleCampaign(val appId: String, val campaignId: String)
