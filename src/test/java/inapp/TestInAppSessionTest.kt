/*
 * Checks how test in-app sessions record, park, drop and upload their events against a stub server
 * that serves the campaigns in stubs/server/campaigns.json. Each test restarts the SDK against
 * that server. openSession then brings up an activity and asks the campaign repository for a test
 * campaign, idling the SDK after each step so the background work finishes before the assertions.
 * Recorded events are read back from the in-app cache's test-event list by name, and track feeds
 * events in with the current metadata, as a caller of the event helper would.
 */
package inapp

import android.app.Activity
import app.sdk.model.SdkInstance
import compliance.CoreInternalHelper
import inapp.model.CampaignState
import inapp.model.TestInAppEventTrackingData
import inapp.test.TestInAppEventHelper
import inapp.triggered.InAppModule
import inapp.triggered.InAppSessionController
import inapp.triggered.InAppUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import testing.Sdk
import trigger.TriggerPoint
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TestInAppSessionTest {

    private val server = StubServer(File("stubs/server/campaigns.json")).start()

    @After
    fun stopServer() = server.stop()

    /**
     * Names of the test events currently held in the cache, in recording order; the list is
     * emptied by a successful upload.
     */
    private fun recorded(instance: SdkInstance) = InAppModule.getCache(instance).testEvents.map { it.dataPoint.name }

    private fun track(instance: SdkInstance, name: String) {
        // The metadata is read at call time, so it is null when the cache's contextData has been
        // cleared; the processor's rules for such events are exercised in the second test.
        TestInAppEventHelper.trackTestInAppEvent(instance, TestInAppEventTrackingData(name, meta = InAppUtils.getMetaData(instance)))
        Sdk.idle()
    }

    /** The app opened on an activity, then a test session of [campaignId]. */
    private fun openSession(campaignId: String): SdkInstance {
        // Restarting first gives a fresh instance, and the activity must be set up before the test
        // campaign is requested so that the session starts with the app in front.
        val instance = Sdk.restart(server)!!
        Robolectric.buildActivity(Activity::class.java).setup()
        Sdk.idle()
        InAppModule.getCampaignRepository(instance).showTestCampaign(Sdk.app, campaignId)
        Sdk.idle()
        return instance
    }

    @Test
    fun aTestSessionRecordsItsEventsAndUploadsThem() {
        val instance = openSession("welcome")
        // Exactly one request reaches the test-campaign endpoint, and the campaign id is the last
        // segment of its path.
        assertEquals("welcome", server.received("inapp_test_campaign").single().path.substringAfterLast('/'))
        assertEquals("welcome", InAppModule.getCache(instance).campaignState!!.campaignId)
        assertEquals("smart", InAppUtils.getMetaData(instance)!!.category)
        Robolectric.buildActivity(Activity::class.java).setup()
        track(instance, "TRIGGER_TEST_INAPP_EVENT_TRIGGERED")
        // The opening show event and the first activity launch were recorded by openSession, and
        // the second activity's launch is absent, so three names arrive in this order.
        assertEquals(listOf("TEST_INAPP_SHOWN", "ACTIVITY_LAUNCHED", "TRIGGER_TEST_INAPP_EVENT_TRIGGERED"), recorded(instance))

        InAppModule.getCampaignRepository(instance).uploadTestEvents(Sdk.app)
        val upload = server.received("inapp_test_events").single().body!!
        assertEquals(3, upload.getJSONArray("events").length())
        assertEquals("welcome", upload.getJSONObject("meta").getString("campaign_id"))
        // A successful upload empties the recorded list.
        assertEquals(emptyList<String>(), recorded(instance))
    }

    @Test
    fun theProcessorDropsOrParksEventsByItsRules() {
        val noSession = Sdk.restart(server)!!
        track(noSession, "ACTIVITY_LAUNCHED")
        // With no test session open, the event is dropped rather than parked.
        assertEquals(emptyList<String>(), recorded(noSession))

        val instance = openSession("intro_video")
        val cache = InAppModule.getCache(instance)
        // Clearing the list keeps the events recorded by openSession out of the counts that
        // follow.
        cache.testEvents.clear()
        // A general nudge: the show-in-app trigger is not for it, the show-nudge trigger is.
        track(instance, "SHOW_INAPP_TRIGGERED")
        track(instance, "SHOW_NUDGE_TRIGGERED")
        assertEquals(listOf("SHOW_NUDGE_TRIGGERED"), recorded(instance))

        // Without the campaign's meta, trigger events wait and come back with it.
        val meta = cache.contextData
        cache.contextData = null
        track(instance, "SHOW_NUDGE_TRIGGERED")
        // The parked event is not recorded, so the count stays at the 1 left by the show-nudge
        // event above.
        assertEquals(1, recorded(instance).size)
        cache.contextData = meta
        InAppModule.getTestInAppEventProcessor(instance).processPendingEvents()
        Sdk.idle()
        // Once the meta is back, processing the pending events records the parked one, which takes
        // the count from 1 to 2.
        assertEquals(2, recorded(instance).size)

        // While the session is being terminated, events wait too.
        val terminating = InAppSessionController::class.java.getDeclaredField("isTerminationInProgress").apply { isAccessible = true }
        terminating.set(InAppModule.getSessionController(instance), true)
        track(instance, "ACTIVITY_LAUNCHED")
        assertEquals(2, recorded(instance).size)
        // The parked activity event is still pending when the flag is reset, and it is handled by
        // the next processPendingEvents.
        terminating.set(InAppModule.getSessionController(instance), false)

        // An expired session records nothing.
        cache.campaignState = CampaignState("intro_video", 0)
        InAppModule.getTestInAppEventProcessor(instance).processPendingEvents()
        Sdk.idle()
        // The pending activity event is processed under the expired state and dropped, so the
        // count stays at 2.
        assertEquals(2, recorded(instance).size)
    }

    @Test
    fun aGeneralNudgeShownAtATriggerPointRecordsTheNudgeTriggerWithItsPosition() {
        // The in_s value is set on the stub server's config before the restart in openSession, so
        // the SDK reads it when it syncs.
        server.setConfig(Sdk.APP_ID, JSONObject().put("in_s", "allowed"))
        val instance = openSession("intro_video")
        InAppModule.getCache(instance).testEvents.clear()
        CoreInternalHelper.instance.triggerInApp(Sdk.app, instance, TriggerPoint("home"))
        Sdk.idle()
        // single requires that exactly one recorded event starts with SHOW_.
        val nudge = InAppModule.getCache(instance).testEvents.map { it.dataPoint }.single { it.name.startsWith("SHOW_") }
        assertEquals("SHOW_NUDGE_TRIGGERED", nudge.name)
        assertEquals("BOTTOM", nudge.payload.getString("position"))
    }
}
