package push.model

import android.os.Bundle

/**
 * A push campaign's payload as it came: "gcm_campaign_id", "gcm_title", "gcm_alert", and
 * "moeFeatures" for its rich push part.
 */
class CampaignPayload(val payload: Bundle) {
    /**
     * Each getter reads the bundle on every call; a missing key gives "", never null.
     */
    val campaignId: String get() = payload.getString("gcm_campaign_id") ?: ""
    val title: String get() = payload.getString("gcm_title") ?: ""
    val message: String get() = payload.getString("gcm_alert") ?: ""
}
