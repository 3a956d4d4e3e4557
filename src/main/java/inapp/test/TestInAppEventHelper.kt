/*
 * Builds test in-app tracking events for moments such as an activity launch, a delivery failure, a
 * test in-app being shown, a session ending and show calls. Each event is passed to the
 * per-instance processor through trackTestInAppEvent. Activity launch is the one entry that leaves
 * the caller's thread, running on the shared task executor, and it covers every registered SDK
 * instance; every other entry acts only on the instance it is given. Delivery failure and shown
 * events are first checked against the campaign id in the cached campaign state, so only the
 * campaign under test is reported. Every event carries metadata from InAppUtils.getMetaData.
 */
package inapp.test

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkInstanceRegistry
import executor.ExecutorManager
import inapp.model.TestInAppEventTrackingData
import inapp.model.TrackingProperties
import inapp.position.InAppPosition
import inapp.triggered.InAppModule
import inapp.triggered.InAppUtils
import session.SessionTerminationType

internal object TestInAppEventHelper {

    private const val TAG = "InApp_8.4.0_TestInAppEventHelper"

    /**
     * Returns at once; the loop over instances, including the repository access, runs on
     * ExecutorManager.taskExecutor.
     */
    fun trackActivityLaunchAsync(context: Context) {

        ExecutorManager
            .taskExecutor
            .execute {
                trackActivityLaunches(context)
            }
    }

    private fun trackActivityLaunches(context: Context) {
        // An event is tracked for every registered instance either way. When meta sync is not
        // complete, the cached campaign state is refreshed from the repository before the event is
        // built and queued, so the later processing step reads the updated cache.
        SdkInstanceRegistry.getAllInstances().values.forEach {
            // q() is false while the meta sync is still pending
            if (!InAppModule.getSessionController(it).isMetaSyncCompleted()) {
                it.logger.log(message = {
                    "$TAG trackActivityLaunchEvent(): Meta sync is pending, Updating Test InAppCache"
                })
                val repository = InAppModule.getRepository(context, it)

                InAppModule.getCache(it).updateCampaignState(repository)
            }
            it.logger.log(message = {
                "$TAG trackActivityLaunchEvent(): Activity Launched"
            })
            trackTestInAppEvent(
                it, TestInAppEventTrackingData(
                    "ACTIVITY_LAUNCHED", meta = InAppUtils.getMetaData(
                        it
                    )
                )
            )
        }
    }

    fun trackDeliveryFailure(sdkInstance: SdkInstance, reason: String, campaignId: String?) {

        // Returns silently when no test campaign state is cached.
        val testInAppContextData =
            InAppModule.getCache(sdkInstance).campaignState ?: return
        // Only the campaign under test is reported: a failure for campaign "b" while "a" is cached
        // is dropped.
        if (testInAppContextData.campaignId != campaignId) {
            return
        }
        sdkInstance.logger.log(message = {
            "$TAG trackDeliveryFunnelError(): Track Delivery Funnel Event for CampaignId:$campaignId ,Reason: $reason"
        })
        val properties = TrackingProperties()
        properties.addAttribute("reason", reason)
        trackTestInAppEvent(
            sdkInstance, TestInAppEventTrackingData(
                "DELIVERY_FAILURE",
                properties,
                meta = InAppUtils.getMetaData(sdkInstance)
            )
        )
    }

    fun trackTestInAppShown(sdkInstance: SdkInstance, campaignId: String) {

        val inAppCache = InAppModule.getCache(sdkInstance)

        // The safe call makes a missing campaign state yield null, which never equals the non-null
        // campaignId, so that case also returns here.
        if (inAppCache.campaignState?.campaignId != campaignId) {
            return
        }
        sdkInstance.logger.log(
            message = {
                "$TAG trackInAppShownEvent(): Track InApp Shown Event - $campaignId"
            }
        )
        trackTestInAppEvent(
            sdkInstance, TestInAppEventTrackingData(
                "TEST_INAPP_SHOWN", meta = InAppUtils.getMetaData(
                    sdkInstance
                )
            )
        )
    }

    fun trackSessionTermination(
        sdkInstance: SdkInstance, sessionTerminationType: SessionTerminationType
    ) {
        sdkInstance.logger.log(
            message = {
                "$TAG trackSessionTerminationEvent(): Session Termination Reason $sessionTerminationType"
            }
        )
        val properties = TrackingProperties()
        // The enum constant name is sent in lower case, so a constant named ABC_DEF is sent as
        // "abc_def".
        val value = sessionTerminationType.name.lowercase()
        properties.addAttribute("reason", value)
        trackTestInAppEvent(
            sdkInstance, TestInAppEventTrackingData(
                "TEST_INAPP_SESSION_TERMINATED",
                properties,
                meta = InAppUtils.getMetaData(sdkInstance)
            )
        )
    }

    fun trackShowInAppTriggered(sdkInstance: SdkInstance) {
        sdkInstance.logger.log(
            message = {
                "$TAG trackShowInAppCalledEvent(): "
            }
        )
        trackTestInAppEvent(
            sdkInstance, TestInAppEventTrackingData(
                "SHOW_INAPP_TRIGGERED",
                meta = InAppUtils.getMetaData(sdkInstance)
            )
        )
    }

    fun trackShowNudgeTriggered(sdkInstance: SdkInstance, inAppPosition: InAppPosition) {
        sdkInstance.logger.log(
            message = {
                "$TAG trackShowNudgeEvent(): $inAppPosition"
            }
        )
        val properties = TrackingProperties()
        // The position is sent as the enum constant name, unchanged.
        properties.addAttribute("position", inAppPosition.name)

        trackTestInAppEvent(
            sdkInstance, TestInAppEventTrackingData(
                "SHOW_NUDGE_TRIGGERED",
                properties,
                meta = InAppUtils.getMetaData(sdkInstance)
            )
        )
    }

    /**
     * This is the shared sink for all the events above. The processor's trackEvent only submits a
     * task, so this returns before any filtering or storing happens.
     */
    fun trackTestInAppEvent(
        sdkInstance: SdkInstance, testInAppEventTrackingData: TestInAppEventTrackingData
    ) {
        sdkInstance.logger
            .log(message = { "$TAG trackTestInAppEvent(): $testInAppEventTrackingData" })
        InAppModule.getTestInAppEventProcessor(sdkInstance).trackEvent(testInAppEventTrackingData)
    }
}
