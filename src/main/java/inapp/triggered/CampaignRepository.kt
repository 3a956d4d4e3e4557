package inapp.triggered

import android.content.Context
import app.model.HtmlCampaign
import app.model.InAppCampaign
import app.model.NativeCampaign
import app.model.TriggerRequestMeta
import app.sdk.model.Event
import app.sdk.model.SdkInstance
import app.sdk.model.SuccessResult
import compliance.CoreInternalHelper
import inapp.cache.InAppFileManager
import inapp.model.CachedCampaign
import inapp.model.CampaignRequest
import inapp.model.InAppMetaRequest
import inapp.model.SyncMeta
import inapp.model.TestEventsRequest
import inapp.stats.TriggeredConditionReason
import inapp.position.InAppPosition
import inapp.test.TestInAppEventHelper
import org.json.JSONArray
import org.json.JSONObject
import session.SessionTerminationType
import utils.ThreadUtils
import utils.isNotificationEnabled
import java.util.UUID

/**
 * The in-app campaigns' flow: meta sync, fetching a campaign's payload when it is to be shown,
 * handing it to display, and the test session's campaign and events.
 */
internal class CampaignRepository(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.4.0_CampaignRepository"

    fun isMetaSynced() = InAppModule.getSessionController(sdkInstance).isMetaSyncCompleted()

    /**
     * Fetches the campaign list, stores it, fills the cache and hands the triggers on.
     */
    fun syncMeta(context: Context) {
        sdkInstance.logger.log { "$tag syncMeta() : " }
        val repository = InAppModule.getRepository(context, sdkInstance)
        val request = InAppMetaRequest(
            InAppUtils.requestMeta(context, sdkInstance), context.isNotificationEnabled(), repository.testSession
        )
        val result = InAppModule.getRemoteRepository(context, sdkInstance).getCampaignMeta(request)
        // On failure nothing is stored, and the completed flag stays as it was.
        if (result !is SuccessResult) {
            sdkInstance.logger.log(1) { "$tag syncMeta() : meta sync failed" }
            return
        }
        val syncMeta = result.data as SyncMeta
        // The campaigns are stored first, because the cache below is filled from the repository.
        repository.storeCampaigns(syncMeta.inApps)
        val cache = InAppModule.getCache(sdkInstance)
        cache.populateFromRepository(repository)
        // The sync is marked complete only once the cache holds the new campaigns.
        InAppModule.getSessionController(sdkInstance).onMetaSyncCompleted()
        cache.assetsByCampaign.values.forEach { InAppFileManager(context, sdkInstance).downloadAssets(it.campaignId, it.assets) }
        val handler = InAppModule.getTriggeredInAppHandler(context, sdkInstance)
        // The handler learns of the sync before it processes the campaigns that waited for it.
        handler.onMetaSyncCompleted()
        handler.processPendingCampaignsIfAny()
    }

    /**
     * Shows the first of the campaigns whose payload comes, with the event that triggered it.
     */
    fun showCampaigns(context: Context, campaigns: Map<CachedCampaign, Event>) {
        sdkInstance.logger.log { "$tag showCampaigns() : $campaigns" }
        // The map is walked in its own order. The first campaign whose payload arrives ends the
        // loop, and the rest are not fetched.
        for ((campaign, event) in campaigns) {
            // The trigger time is when the request is made, not when the event happened.
            val trigger = TriggerRequestMeta(event.name, event.attributes, ThreadUtils.currentTime())
            if (fetchAndDisplay(context, campaign, trigger)) return
        }
    }

    /**
     * Shows the ongoing campaign of the highest priority that waits for no trigger.
     */
    fun showGeneralCampaign(context: Context) {
        // Highest priority comes first; sortedByDescending is stable, so equal priorities keep the
        // cache's order.
        val campaigns = InAppModule.getCache(sdkInstance).ongoingCampaigns.filter { it.campaignMeta.trigger == null }
            .sortedByDescending { it.campaignMeta.priority }
        // A nudge is laid out at the bottom of the screen (BaseNudgeViewBuilder).
        if (campaigns.firstOrNull()?.campaignMeta?.templateType == "NON_INTRUSIVE") {
            TestInAppEventHelper.trackShowNudgeTriggered(sdkInstance, InAppPosition.BOTTOM)
        } else {
            TestInAppEventHelper.trackShowInAppTriggered(sdkInstance)
        }
        // The loop stops at the first campaign fetched, and lower ones are tried only after a
        // failure.
        campaigns.firstOrNull { fetchAndDisplay(context, it, null) }
    }

    private fun fetchAndDisplay(context: Context, campaign: CachedCampaign, trigger: TriggerRequestMeta?): Boolean {
        val request = CampaignRequest(
            InAppUtils.requestMeta(context, sdkInstance), campaign.campaignMeta.campaignId, trigger,
            InAppModule.getCache(sdkInstance).currentScreenData?.activityName, null, null
        )
        val result = InAppModule.getRemoteRepository(context, sdkInstance).getCampaignPayload(request)
        // A failed fetch is counted under PAYLOAD_NOT_FETCHED for the next stats upload.
        if (result !is SuccessResult) {
            InAppModule.getTriggerRepository(sdkInstance)
                .logFailedCampaigns(listOf(campaign), TriggeredConditionReason.TRIGGERED_CONDITION_PAYLOAD_NOT_FETCHED)
            return false
        }
        display(context, result.data as InAppCampaign)
        return true
    }

    /**
     * Self-handled campaigns go to the app's display handler, native ones are built over the
     * current activity; an HTML campaign's assets are downloaded for its page (nothing shows it).
     * Tells whether the campaign was shown or handed to the app's handler.
     */
    fun display(context: Context, campaign: InAppCampaign): Boolean {
        sdkInstance.logger.log { "$tag display() : $campaign" }
        return when {
            // This is false when the app has set no display handler.
            campaign is NativeCampaign && campaign.templateType == "SELF_HANDLED" ->
                InAppModule.getCache(sdkInstance).displayHandler?.onSelfHandledAvailable(campaign) != null
            campaign is NativeCampaign ->
                TriggeredInAppHelper.getControllerForInstance(sdkInstance).getViewHandler().show(context, campaign)
            campaign is HtmlCampaign -> {
                InAppFileManager(context, sdkInstance).downloadAssets(campaign.campaignId, campaign.assets)
                false
            }
            else -> false
        }
    }

    /**
     * Fetches the test campaign and opens a test session with it, ending any open one.
     */
    fun showTestCampaign(context: Context, campaignId: String) {
        val repository = InAppModule.getRepository(context, sdkInstance)
        // Any open session is ended first, with NEW_TEST_SESSION as the reason.
        if (repository.testSession != null) {
            InAppModule.getSessionController(sdkInstance).terminateSession(context, SessionTerminationType.NEW_TEST_SESSION)
        }
        // The fetch and display run as a task, so this method returns before they do.
        sdkInstance.taskHandler.execute {
            val request = CampaignRequest(InAppUtils.requestMeta(context, sdkInstance), campaignId, null, null, null, null)
            val result = InAppModule.getRemoteRepository(context, sdkInstance).getTestCampaign(request)
            if (result !is SuccessResult) {
                sdkInstance.logger.log(1) { "$tag showTestCampaign() : ${(result as? app.sdk.model.ValueHolder)?.value}" }
                return@execute
            }
            val campaign = result.data as InAppCampaign
            // start_time is what the 30-minute session expiry counts from.
            repository.testSession = JSONObject().put("campaign_id", campaignId)
                .put("start_time", ThreadUtils.currentTimeMillis()).put("campaign", campaign.json)
            val cache = InAppModule.getCache(sdkInstance)
            // The cache is refilled so it picks up the new session's state.
            cache.populateFromRepository(repository)
            // Shown is tracked only when display() reports the campaign shown.
            if (display(context, campaign)) TestInAppEventHelper.trackTestInAppShown(sdkInstance, campaignId)
        }
    }

    /**
     * Uploads the test session's recorded events; they are dropped once the backend has them.
     */
    fun uploadTestEvents(context: Context) {
        val cache = InAppModule.getCache(sdkInstance)
        // This is a snapshot, so events recorded during the upload are left out of this batch and
        // stay cached.
        val events = cache.testEvents.toList()
        if (events.isEmpty()) return
        val request = TestEventsRequest(
            JSONObject().put("events", JSONArray(events.map { it.dataPoint.toJson() })),
            CoreInternalHelper.instance.getQueryParams(context, sdkInstance),
            JSONObject().put("campaign_id", cache.campaignState?.campaignId),
            UUID.randomUUID().toString(),
            null
        )
        if (InAppModule.getRemoteRepository(context, sdkInstance).uploadTestEvents(request) is SuccessResult) {
            // Only the uploaded events are removed, and a failed upload keeps them for the next
            // try.
            cache.testEvents.removeAll(events)
        }
    }
}
