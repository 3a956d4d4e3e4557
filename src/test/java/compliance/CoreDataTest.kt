/*
 * Follows tracked data from storage to the stub server's report endpoint. Events, a device
 * attribute and a push token are stored, then scheduleBatchSync sends them and removes what was
 * accepted. sentEvents flattens the event names of every report request in the order received, so
 * tests can check order, duplicates and filtering. The other tests cover a refused batch, a remote
 * block list and the disabled state.
 */
package compliance

import app.sdk.model.TokenType
import events.Properties
import inbox.InboxEntity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class CoreDataTest {

    private val server = StubServer().start()

    @After
    fun stopServer() = server.stop()

    private val helper = CoreInternalHelper.instance

    /**
     * Reads viewsInfo from each report body; getJSONArray throws if a report has no such array.
     */
    private fun sentEvents(): List<String> = server.received("report").flatMap { report ->
        val views = report.body!!.getJSONArray("viewsInfo")
        (0 until views.length()).map { views.getJSONObject(it).getString("name") }
    }

    @Test
    fun trackedDataIsStoredThenSentAsABatchAndRemoved() {
        val context = Sdk.app
        val instance = Sdk.restart(server)!!
        helper.trackEvent(context, instance, "purchase", Properties().addAttribute("amount", 12))
        helper.addDeviceAttribute(context, "colour", "green", instance)
        helper.storeToken(context, instance, "registration_id", "fcm-token")
        Sdk.idle()
        assertEquals("green", helper.getStoredAttribute(context, instance, "colour").value)
        assertEquals("green", helper.getCachedData(instance).attributes["colour"])
        assertEquals("fcm-token", helper.getPushTokens(context, instance).fcmToken)
        // The query params carry the same unique id the helper reports.
        assertEquals(helper.getUniqueId(context, instance), helper.getQueryParams(context, instance).getString("unique_id"))
        assertTrue(helper.getSdkStatus(context, instance).isEnabled)
        // The insert returns a positive row id.
        assertTrue(helper.insertInboxEntity(context, instance, InboxEntity("c1", 1L, "{}")) > 0)

        helper.scheduleBatchSync(context, instance)
        Sdk.idle()
        // The device attribute goes out as an event named DEVICE_ATTRIBUTE, after the purchase
        // that was tracked before it.
        assertEquals(listOf("purchase", "DEVICE_ATTRIBUTE"), sentEvents())
        val queryParams = server.received("report").last().body!!.getJSONObject("query_params")
        assertEquals("fcm-token", queryParams.getString("push_id"))
        // The batch's query params carry the push token, and the sync makes one device request.
        assertEquals(1, server.received("device").size)

        helper.scheduleBatchSync(context, instance)
        Sdk.idle()
        // Nothing is left after the accepted batch, so a second sync sends no report.
        assertEquals(1, server.received("report").size)
    }

    @Test
    fun aRefusedBatchStaysStoredUntilItIsAccepted() {
        val context = Sdk.app
        val instance = Sdk.restart(server)!!
        helper.trackEvent(context, instance, "refused-first", Properties())
        // The first sync is answered with 503, and the server is reset before the second.
        server.failWithStatus = 503
        helper.scheduleBatchSync(context, instance)
        Sdk.idle()
        server.failWithStatus = null
        helper.scheduleBatchSync(context, instance)
        Sdk.idle()
        // Exactly one copy arrives: the refused batch was kept and sent once, not duplicated.
        assertEquals(1, sentEvents().count { it == "refused-first" })
    }

    @Test
    fun aBlockedEventIsNotStored() {
        // The block list is set before the restart, so the SDK has it when the events are tracked.
        server.setConfig(Sdk.APP_ID, JSONObject().put("b_e", JSONArray().put("blocked")))
        val instance = Sdk.restart(server)!!
        helper.trackEvent(Sdk.app, instance, "blocked", Properties())
        helper.trackEvent(Sdk.app, instance, "allowed", Properties())
        helper.scheduleBatchSync(Sdk.app, instance)
        Sdk.idle()
        assertEquals(listOf("allowed"), sentEvents())
    }

    @Test
    fun noDeviceRegistrationGoesOutWhileTheSdkIsDisabled() {
        val instance = Sdk.restart(server)!!
        ComplianceHelper(instance).disableSdk(Sdk.app)
        Sdk.idle()
        // Device requests are counted after disabling, so requests made while starting up are not
        // part of this check.
        val registrations = server.received("device").size
        helper.notifyTokenChange(Sdk.app, instance, TokenType.FCM)
        Sdk.idle()
        assertEquals(registrations, server.received("device").size)
    }
}
