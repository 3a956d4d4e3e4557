/*
 * Filters and records test in-app events for one SDK instance. trackEvent submits a task to the
 * instance's task handler, and that task runs processEvent. processEvent checks, in order, that
 * campaign state exists, that no termination is in progress, that trigger events have campaign
 * meta, that the event fits the campaign type and that the session has not expired. Only then does
 * it store a timestamped DataPoint in the in-app cache. Parked events wait in a synchronized list
 * until processPendingEvents drains it and resubmits each one through trackEvent, so they go
 * through every check again. Exceptions are logged at level 1 and not rethrown.
 */
package inapp.test

import app.sdk.model.SdkInstance
import tasks.SdkTask
import inapp.cache.InAppCache
import inapp.meta.CampaignMeta
import inapp.model.DataPoint
import inapp.model.TestInAppEventTrackingData
import inapp.triggered.InAppModule
import utils.ThreadUtils
import java.util.Collections

internal class TestInAppEventProcessor(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.4.0_TestInAppEventProcessor"

    /**
     * Holds the parked events. processEvent adds to this list under the processor's lock, while
     * processPendingEvents drains it under the list's own lock, so the list itself has to be
     * synchronized.
     */
    private val cache = Collections.synchronizedList(ArrayList<TestInAppEventTrackingData>())

    /**
     * These names need campaign meta to judge eligibility; any other name passes shouldTrackEvent
     * through its else branch.
     */
    private val triggerEvents = setOf(
        "TRIGGER_TEST_INAPP_EVENT_TRIGGERED",
        "SHOW_NUDGE_TRIGGERED",
        "SHOW_SELF_HANDLED_TRIGGERED",
        "SHOW_INAPP_TRIGGERED"
    )

    /**
     * Synchronized on the processor so that two queued tasks for this instance never interleave
     * the checks and the store.
     */
    @Synchronized
    private fun processEvent(testInAppEventTrackingData: TestInAppEventTrackingData) {

        try {
            sdkInstance.logger.log(
                message = { "$tag processTestInAppEvent(): Trying to Track Test InApp Event: $testInAppEventTrackingData" }
            )

            val sessionController = InAppModule.getSessionController(sdkInstance)
            val inAppCache = InAppModule.getCache(sdkInstance)

            // Dropped rather than parked, since there is no test session to attach the event to.
            if (inAppCache.campaignState == null) {
                sdkInstance.logger.log(
                    message = { "$tag processTestInAppEvent(): Test InApp Session Not found, returning" }
                )
                return
            }

            // r() is true while the session termination is in progress
            if (sessionController.isTerminationInProgress()) {
                sdkInstance.logger.log(
                    message = { "$tag processTestInAppEvent(): Session Termination in Progress, Adding Event to Cache" }
                )
                // The event is kept for replay by processPendingEvents.
                cache.add(testInAppEventTrackingData)
                return
            }

            val meta = inAppCache.contextData
            // A non-trigger event with null meta still proceeds, because shouldTrackEvent returns
            // true for it.
            if (meta == null && triggerEvents.contains(testInAppEventTrackingData.name)) {
                sdkInstance.logger.log(
                    message = { "$tag processTestInAppEvent(): TestInAppCampaign Meta Not found, adding it to cache" }
                )
                cache.add(testInAppEventTrackingData)
                return
            }

            if (!shouldTrackEvent(testInAppEventTrackingData, meta)) {
                sdkInstance.logger.log(
                    message = { "$tag processTestInAppEvent(): TestInAppEvent cannot be tracked for campaign type" }
                )
                return
            }

            // p() is true when the test in-app session has expired
            if (sessionController.hasTestSessionExpired(inAppCache.campaignState)) {
                sdkInstance.logger.log(
                    message = { "$tag processTestInAppEvent(): TestInApp Session is Expired, Returning. " }
                )
                return
            }

            this.storeDataPoint(testInAppEventTrackingData, inAppCache)
            sdkInstance.logger.log(
                message = { "$tag processTestInAppEvent(): Test InApp Event Successfully Tracked, $testInAppEventTrackingData " }
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                level = 1,
                message = { "$tag trackTestInAppEvent(): " },
                throwable = t
            )
        }
    }

    private fun shouldTrackEvent(
        testInAppEventTrackingData: TestInAppEventTrackingData,
        meta: CampaignMeta?
    ): Boolean {
        sdkInstance.logger.log(
            message = { "$tag shouldTrackTestInAppEvent(): Evaluating TestInApp Event : $testInAppEventTrackingData" }
        )

        // With null meta, the safe call gives null, which is not "general", so the &&
        // short-circuits before meta.campaign is read. With meta present, SHOW_NUDGE_TRIGGERED on
        // a "general" campaign of type "POP_UP" returns false.
        return when (testInAppEventTrackingData.name) {
            "SHOW_INAPP_TRIGGERED" -> {
                meta?.category == "general" && (meta.campaign.type == "POP_UP" || meta.campaign.type == "FULL_SCREEN")
            }
            "SHOW_NUDGE_TRIGGERED" -> {
                meta?.category == "general" && meta.campaign.type == "NON_INTRUSIVE"
            }
            "SHOW_SELF_HANDLED_TRIGGERED" -> {
                meta?.category == "general" && meta.campaign.type == "SELF_HANDLED"
            }
            "TRIGGER_TEST_INAPP_EVENT_TRIGGERED" -> {
                meta?.category == "smart"
            }
            else -> true
        }
    }

    private fun storeDataPoint(testInAppEventTrackingData: TestInAppEventTrackingData, inAppCache: InAppCache) {
        sdkInstance.logger.log(
            message = { "$tag storeDataPoint() : Track Test InApp Event -  $testInAppEventTrackingData" }
        )
        // The timestamp is taken at processing time, so a replayed event carries its replay time.
        inAppCache.storeDataPoint(
            DataPoint(
                testInAppEventTrackingData.name,
                testInAppEventTrackingData.attributes.payload,
                testInAppEventTrackingData.meta,
                ThreadUtils.currentTimeMillis()
            )
        )
    }

    fun processPendingEvents() {
        sdkInstance.logger.log(
            message = { "$tag processPendingTestInAppEvents() : Processing Pending Test InApp Events" }
        )

        // Copies then clears, under the list's lock, so events parked again during the replay land
        // in a fresh list and none is lost in between.
        val events = synchronized(cache) { cache.toList().also { cache.clear() } }
        // Each event is resubmitted as a new task rather than processed inline, so it can be
        // parked again.
        events.forEach {
            trackEvent(it)
        }
    }

    fun trackEvent(testInAppEventTrackingData: TestInAppEventTrackingData) {
        sdkInstance.logger.log(
            message = { "$tag trackTestInAppEvent() : Track test InApp event if required" }
        )
        // The task runs processEvent later, so trackEvent returns without blocking and its caller
        // sees no result or error.
        sdkInstance.taskHandler.submit(SdkTask("TEST_IN_APP_EVENT_PROCESS_JOB", false) {
            processEvent(testInAppEventTrackingData)
        })
    }
}
