package inapp.model

import inapp.meta.CampaignMeta

/**
 * A test session event to track, with its attributes and the session's campaign.
 */
class TestInAppEventTrackingData(
    val name: String,
    val attributes: TrackingProperties = TrackingProperties(),
    val meta: CampaignMeta?
) {
    /**
     * The campaign meta is left out; attributes print as their JSON payload.
     */
    override fun toString() = "TestInAppEventTrackingData(name='$name', attributes=${attributes.payload})"
}
