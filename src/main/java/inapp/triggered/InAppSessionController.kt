package inapp.triggered

import android.content.Context
import app.sdk.model.SdkInstance
import inapp.model.CampaignState
import inapp.test.TestInAppEventHelper
import session.SessionTerminationType
import utils.ThreadUtils

/**
 * The in-app module's state of the meta sync and of the test session.
 */
internal class InAppSessionController(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.4.0_InAppSessionController"

    /**
     * Both flags are volatile because they are set in a task and read from other threads.
     */
    @Volatile
    private var isMetaSyncCompleted = false

    @Volatile
    private var isTerminationInProgress = false

    /** Whether the test session has run out: it lasts [TEST_SESSION_DURATION]. */
    fun hasTestSessionExpired(campaignState: CampaignState?): Boolean =
        campaignState == null || ThreadUtils.currentTimeMillis() > campaignState.startTime + TEST_SESSION_DURATION

    /** Whether the meta sync has completed. */
    fun isMetaSyncCompleted(): Boolean = isMetaSyncCompleted

    /** Whether the test session is being terminated. */
    fun isTerminationInProgress(): Boolean = isTerminationInProgress

    fun onMetaSyncCompleted() {
        isMetaSyncCompleted = true
    }

    /**
     * Ends the test session: its end is tracked, its events are uploaded, it is cleared, and the
     * events that waited meanwhile are tracked again.
     */
    fun terminateSession(context: Context, terminationType: SessionTerminationType) {
        sdkInstance.logger.log { "$tag terminateSession() : $terminationType" }
        // The end is tracked on the calling thread, before the task below runs.
        TestInAppEventHelper.trackSessionTermination(sdkInstance, terminationType)
        sdkInstance.taskHandler.execute {
            isTerminationInProgress = true
            // finally clears the flag even if the upload or the cache refill throws.
            try {
                InAppModule.getCampaignRepository(sdkInstance).uploadTestEvents(context)
                val repository = InAppModule.getRepository(context, sdkInstance)
                // Clearing the session and refilling the cache drops the session's campaign state.
                repository.testSession = null
                InAppModule.getCache(sdkInstance).populateFromRepository(repository)
            } finally {
                isTerminationInProgress = false
            }
            // This runs only if the block above did not throw.
            InAppModule.getTestInAppEventProcessor(sdkInstance).processPendingEvents()
        }
    }

    private companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms. A session counts as expired only once strictly past this.
         */
        const val TEST_SESSION_DURATION = 30 * 60 * 1000L
    }
}
