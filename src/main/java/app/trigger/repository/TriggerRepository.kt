/*
 * Hands every call straight to the local store, so each method keeps the rules of
 * LocalRepositoryImpl and adds no checks or caching of its own.
 */
package app.trigger.repository

import app.sdk.model.SdkInstance
import app.trigger.model.CampaignModule
import app.trigger.model.CampaignPath
import app.trigger.repository.local.LocalRepositoryImpl

/**
 * The evaluator's stored data: campaign paths and job ids.
 */
internal class TriggerRepository(private val sdkInstance: SdkInstance, private val local: LocalRepositoryImpl) {
    fun saveCampaignPath(path: CampaignPath) = local.saveCampaignPath(path)

    fun getCampaignPaths(module: CampaignModule) = local.getCampaignPaths(module)

    fun deleteCampaignPath(campaignId: String) = local.deleteCampaignPath(campaignId)

    fun updateExpiry(campaignId: String, expiryTime: Long) = local.updateExpiry(campaignId, expiryTime)

    fun getScheduledJobIds(module: CampaignModule) = local.getScheduledJobIds(module)

    fun deleteAllCampaignPaths(module: CampaignModule) = local.deleteAllCampaignPaths(module)

    /**
     * Returns the last id handed out (-1 before the first), not a fresh one; a new id is seen by
     * later reads only after saveNextJobId stores it.
     */
    fun getNextJobId() = local.getNextJobId()

    fun saveNextJobId(jobId: Int) = local.saveNextJobId(jobId)
}
