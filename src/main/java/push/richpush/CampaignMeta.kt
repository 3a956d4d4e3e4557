/*
 * Holds a campaign's sent time, id, expiry time and raw payload.
 */
package push.richpush

internal class CampaignMeta(
    val sentTime: Long,
    val campaignId: String,
    val expiryTime: Long,
    val payload: String,
)
