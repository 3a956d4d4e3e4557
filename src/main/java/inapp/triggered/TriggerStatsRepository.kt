/*
 * Accumulates in memory the counts of why triggered campaigns failed to show, and sends them all
 * in one upload. Both methods are synchronized on the instance, so logging waits while an upload
 * is in progress.
 */
package inapp.triggered

import android.content.Context
import app.sdk.model.SdkInstance
import app.sdk.model.SuccessResult
import inapp.model.CachedCampaign
import inapp.model.StatsRequest
import inapp.stats.TriggeredConditionReason
import org.json.JSONObject
import java.util.UUID

/**
 * Counts why triggered campaigns were not shown, per campaign and reason, until the counts are
 * uploaded.
 */
internal class TriggerStatsRepository(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.4.0_TriggerStatsRepository"

    /**
     * Shaped as {campaignId: {reasonName: count}}; two payload failures for "c1" give
     * {"c1":{"TRIGGERED_CONDITION_PAYLOAD_NOT_FETCHED":2}}.
     */
    private val stats = JSONObject()

    @Synchronized
    fun logFailedCampaigns(campaigns: List<CachedCampaign>, reason: TriggeredConditionReason) {
        sdkInstance.logger.log { "$tag logFailedCampaigns() : $campaigns, $reason" }
        campaigns.forEach {
            val campaignStats = stats.optJSONObject(it.campaignMeta.campaignId) ?: JSONObject()
            // optInt gives 0 for a reason not yet seen, so the first failure stores 1.
            campaignStats.put(reason.name, campaignStats.optInt(reason.name) + 1)
            stats.put(it.campaignMeta.campaignId, campaignStats)
        }
    }

    /**
     * Uploads the counts; they are dropped once the backend has them.
     */
    @Synchronized
    fun uploadStats(context: Context) {
        sdkInstance.logger.log { "$tag uploadStats() : ${stats.length()} campaigns" }
        if (stats.length() == 0) return
        // A copy of the counts is sent, so the request body stays fixed while the counts change.
        // Each upload gets a fresh batch id.
        val request = StatsRequest(InAppUtils.requestMeta(context, sdkInstance), StatsRequest.Stats(UUID.randomUUID().toString(), JSONObject(stats.toString())))
        if (InAppModule.getRemoteRepository(context, sdkInstance).uploadStats(request) is SuccessResult) {
            // The keys are copied to a list before removal, so stats is not changed while its key
            // iterator is in use. If the upload fails, the counts stay for the next attempt.
            stats.keys().asSequence().toList().forEach { stats.remove(it) }
        }
    }
}
