package app.trigger.model

import app.sdk.model.Event

/**
 * A campaign's trigger path and its progress: when its primary event last matched ([startTime],
 * -1 before), the wait for its secondary events in milliseconds ([waitPeriod], -1 for none), the
 * job that ends the wait ([jobId], -1 for none) and the event that started it.
 */
class CampaignPath(
    val module: CampaignModule,
    val campaignId: String,
    var expiryTime: Long,
    val nodes: Set<PathNode>,
    var startTime: Long,
    val waitPeriod: Long,
    var jobId: Int,
    var event: Event? = null
) {
    /**
     * Leaves out the module and the start event; the nodes print with their whole chain of next
     * nodes.
     */
    override fun toString() =
        "CampaignPath(campaignId='$campaignId', expiryTime=$expiryTime, startTime=$startTime, waitPeriod=$waitPeriod, jobId=$jobId, nodes=$nodes)"
}
