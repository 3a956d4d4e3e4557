/*
 * Connects a campaign evaluation controller to the in-app display and stats repositories, acting
 * as its listener. onSdkInitialised registers the listener and refreshes campaigns at most once
 * per successful run. onMetaSyncCompleted turns cached campaign triggers into CampaignTrigger
 * records, and showTriggeredInAppIfPossible forwards events to the controller. Evaluation results
 * come back through onCampaignEvaluationSuccess, which logs failures when the user is away, parks
 * results in pendingCampaigns until meta is synced and processPendingCampaignsIfAny runs, and
 * otherwise shows them. Failures go to the task handler, and only secondary-path expiry is
 * recorded.
 */
package inapp.triggered

import android.content.Context
import app.trigger.model.CampaignEvaluationListener
import app.trigger.model.FailureReason as CampaignFailureReason
import app.trigger.model.CampaignModule
import app.trigger.model.CampaignTrigger
import app.sdk.model.Event
import app.sdk.model.SdkInstance
import app.trigger.CampaignController
import app.utils.BatchIdProvider
import inapp.cache.CampaignParser
import inapp.model.CachedCampaign
import inapp.stats.TriggeredConditionReason

/**
 * The class deals with the triggered in-app campaign and manages triggered in-app campaign status
 * */
internal class TriggeredInAppHandler internal constructor(
    private val context: Context, private val sdkInstance: SdkInstance
) : CampaignEvaluationListener {

    private val tag = "InApp_8.4.0_TriggeredInAppHandler"

    /**
     * Only onSdkInitialised takes this lock; it covers the check and update of isSdkInitialised,
     * not pendingCampaigns.
     */
    private val lock = Any()

    /**
     * Maps a campaign id to the event that made it eligible, for results that arrive before meta
     * sync. putAll replaces the event for a repeated id, but the id keeps its first insertion
     * position.
     */
    private val pendingCampaigns = LinkedHashMap<String, Event>()

    /**
     * Becomes true only after listener registration and refresh both return normally; if either
     * throws, it stays false, so the next onAppOpen tries again.
     */
    private var isSdkInitialised = false

    /**
     * Logs failed status for the campaigns when the secondary path time has expired;
     * other failure reasons are not logged.
     */
    private fun handleCampaignFailure(
        campaignFailureReason: CampaignFailureReason,
        triggeredInAppHandler: TriggeredInAppHandler,
        campaignIds: Set<String>
    ) {
        try {
            when (campaignFailureReason) {
                CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED -> {
                    // Ids are resolved from the cache and then from storage, so an id found in
                    // neither is left out of the failed-campaign log.
                    InAppModule.getTriggerRepository(triggeredInAppHandler.sdkInstance)
                        .logFailedCampaigns(
                            triggeredInAppHandler.getTriggerCampaignsForCampaignIDs(campaignIds),
                            TriggeredConditionReason.TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED
                        )
                }

                else -> {
                    triggeredInAppHandler.sdkInstance.logger.log {
                        "$tag onCampaignEvaluationFailed() : stats logging not required"
                    }
                }
            }
        } catch (e: Throwable) {
            triggeredInAppHandler.sdkInstance.logger.log(1, e) {
                "$tag onCampaignEvaluationFailed() : "
            }
        }
    }

    override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>) {
        try {
            sdkInstance.logger.log { "$tag onCampaignEvaluationSuccess() : $eligibleCampaigns" }
            // Checks run in this order: module enabled, then user on app, then meta synced. A
            // disabled module drops the results without any stats logging.
            if (!InAppUtils.isModuleEnabled(context, sdkInstance)) {
                sdkInstance.logger.log { "$tag onCampaignEvaluationSuccess() : Module not enabled, not processing further" }
                return
            }
            if (BatchIdProvider.isUserNotOnApp()) {
                sdkInstance.logger.log { "$tag onCampaignEvaluationSuccess() : User not on app, logging failure." }
                // Every eligible id is logged as failed here and nothing is shown or kept pending.
                InAppModule.getTriggerRepository(sdkInstance).logFailedCampaigns(
                    getTriggerCampaignsForCampaignIDs(eligibleCampaigns.keys),
                    TriggeredConditionReason.TRIGGERED_CONDITION_USER_NOT_ON_APP
                )
                return
            }
            val meta = InAppModule.getCampaignRepository(sdkInstance).isMetaSynced()
            if (meta.not()) {
                sdkInstance.logger.log {
                    "$tag onCampaignEvaluationSuccess() : InApp meta not synced, adding campaigns to pending list"
                }
                // Nothing is shown yet; these entries wait in pendingCampaigns until
                // processPendingCampaignsIfAny runs.
                pendingCampaigns.putAll(eligibleCampaigns)
                return
            }
            val eligibleTriggerCampaigns = LinkedHashMap<CachedCampaign, Event>()
            // Order comes from the cache list, not from eligibleCampaigns. For example, eligible
            // {B, A} with cache order [A, C, B] gives A then B. Ids missing from the cache are
            // dropped, with no storage fallback.
            for (campaign in getTriggerCampaignsForCampaignIdsInSortedOrder(eligibleCampaigns.keys)) {
                eligibleCampaigns[campaign.campaignMeta.campaignId]?.let {
                    eligibleTriggerCampaigns[campaign] = it
                }
            }
            // The LinkedHashMap keeps the cache order built above when it is passed on.
            InAppModule.getCampaignRepository(sdkInstance)
                .showCampaigns(context, eligibleTriggerCampaigns)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onCampaignEvaluationSuccess() : "
            }
        }
    }

    override fun onCampaignEvaluationFailed(
        campaignFailureReason: CampaignFailureReason,
        campaignIds: Set<String>
    ) {
        sdkInstance.logger.log { "$tag onCampaignEvaluationFailed() : $campaignFailureReason, $campaignIds" }
        // The cache and storage lookups run on the task handler, so this callback returns without
        // waiting for them; any error is caught inside handleCampaignFailure.
        sdkInstance.taskHandler.submit {
            handleCampaignFailure(
                campaignFailureReason = campaignFailureReason,
                triggeredInAppHandler = this,
                campaignIds = campaignIds
            )
        }
    }

    /**
     * Method for get the campaigns for a campaignIds, looked up in the cache first and then in storage
     * @param campaignIds Set<String> : campaign-Id for a campaigns
     * @return List<CachedCampaign>, list of campaign's data
     */
    private fun getTriggerCampaignsForCampaignIDs(campaignIds: Set<String>): List<CachedCampaign> {
        sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignIds" }
        val triggeredCampaigns = mutableListOf<CachedCampaign>()
        val campaignParser = CampaignParser()
        // The output follows the iteration order of campaignIds, and each id adds at most one
        // campaign.
        for (campaignId in campaignIds) {
            //find campaign details from cache
            var cachedCampaign: CachedCampaign? =
                InAppModule.getCache(sdkInstance).pendingCampaigns
                    .firstOrNull { it.campaignMeta.campaignId == campaignId }

            if (cachedCampaign != null) {
                sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from cache" }
            } else {
                sdkInstance.logger.log {
                    "$tag getTriggerCampaignsForCampaignIDs() : $campaignId not available in cache, trying to fetch from storage"
                }
                //find campaign details from storage
                InAppModule.getStorage(context, sdkInstance).getCampaign(campaignId)?.let {
                    sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from storage" }
                    // If storage has no entry for the id, cachedCampaign stays null and the id is
                    // skipped.
                    cachedCampaign = campaignParser.parse(it)
                }
            }
            if (cachedCampaign == null) {
                sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : $campaignId not found" }
            }
            cachedCampaign?.let {
                sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIDs() : adding $campaignId to list" }
                triggeredCampaigns.add(it)
            }
        }

        return triggeredCampaigns
    }

    /**
     * The result follows the cache list order and reads only the cache. An empty id set, or ids
     * absent from the cache, give an empty list.
     */
    private fun getTriggerCampaignsForCampaignIdsInSortedOrder(campaignIds: Set<String>): List<CachedCampaign> {
        sdkInstance.logger.log { "$tag getTriggerCampaignsForCampaignIdsInSortedOrder() : $campaignIds" }
        val triggeredCampaigns = mutableListOf<CachedCampaign>()
        val campaignFromCache = InAppModule.getCache(sdkInstance).pendingCampaigns.filter {
            campaignIds.contains(it.campaignMeta.campaignId)
        }
        triggeredCampaigns.addAll(campaignFromCache)
        return triggeredCampaigns
    }

    fun deleteData() {
        try {
            sdkInstance.logger.log { "$tag deleteData() : " }
            // Calls the controller's initialise for the in-app module; an error is logged and not
            // rethrown.
            CampaignController.initialise(context, sdkInstance, CampaignModule.IN_APP)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag deleteData() : "
            }
        }
    }

    fun onAppOpen() {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // This read is outside the lock, so it only skips needless calls; onSdkInitialised checks
        // the flag again under the lock.
        if (!isSdkInitialised) {
            sdkInstance.logger.log { "$tag onAppOpen() : will try to process sdk initialisation" }
            onSdkInitialised()
        }
    }

    fun onMetaSyncCompleted() {
        try {
            sdkInstance.logger.log { "$tag onMetaSyncCompleted() : " }
            val allCampaigns = InAppModule.getCache(sdkInstance).pendingCampaigns
            val inAppTriggers = mutableListOf<CampaignTrigger>()
            for (campaign in allCampaigns) {
                // Campaigns without a trigger are left out, so only triggered campaigns reach the
                // controller.
                campaign.campaignMeta.trigger?.let {
                    inAppTriggers.add(
                        CampaignTrigger(
                            campaignId = campaign.campaignMeta.campaignId,
                            trigger = it.triggerEvents,
                            expiryTime = campaign.campaignMeta.expiryTime * 1000
                        )
                    )
                }
            }
            // The whole list is passed in one call, even when no campaign has a trigger and the
            // list is empty.
            CampaignController.saveCampaigns(
                context, sdkInstance, CampaignModule.IN_APP, inAppTriggers
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag onMetaSyncCompleted() : "
            }
        }
    }

    fun onSdkInitialised() {
        synchronized(lock) {
            try {
                sdkInstance.logger.log { "$tag onSdkInitialised() : " }
                if (isSdkInitialised) {
                    sdkInstance.logger.log { "$tag onSdkInitialised() : SDK initialisation already processed" }
                    return
                }
                if (!InAppUtils.isModuleEnabled(context, sdkInstance)) {
                    sdkInstance.logger.log { "$tag onSdkInitialised() : module not enabled" }
                    return
                }
                sdkInstance.logger.log { "$tag onSdkInitialised() : processing SDK initialisation" }
                // Registration comes before the refresh, so this handler is already set as the
                // in-app listener when the refresh is requested.
                CampaignController.registerCampaignListener(sdkInstance, CampaignModule.IN_APP, this)
                CampaignController.refreshCampaigns(context, sdkInstance, CampaignModule.IN_APP)
                // Set last, so a throw from either controller call leaves the flag false.
                isSdkInitialised = true
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) {
                    "$tag onSdkInitialised() : "
                }
            }
        }
    }

    fun processPendingCampaignsIfAny() {
        sdkInstance.logger.log { "$tag processPendingCampaignsIfAny() : " }
        try {
            // An empty map makes no call, so repeated calls are cheap.
            if (pendingCampaigns.isNotEmpty()) {
                sdkInstance.logger.log { "$tag processPendingCampaignsIfAny() : will process all pending campaign" }
                onCampaignEvaluationSuccess(pendingCampaigns)
                // The map is cleared after the call returns, whether the campaigns were shown,
                // logged as failed or dropped.
                pendingCampaigns.clear()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag processPendingCampaignsIfAny() : "
            }
        }
    }

    fun showTriggeredInAppIfPossible(event: Event) {
        try {
            sdkInstance.logger.log { "$tag showTriggeredInAppIfPossible() : $event" }
            // Nothing is shown directly here; the event is only tracked with the controller for
            // the in-app module, and any error is logged.
            CampaignController.trackEvent(context, sdkInstance, CampaignModule.IN_APP, event)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag showTriggeredInAppIfPossible() : "
            }
        }
    }
}
