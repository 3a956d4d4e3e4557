package inapp.model

/**
 * A test session: the test campaign and when the session started (UTC millis).
 */
class CampaignState(val campaignId: String, val startTime: Long)
