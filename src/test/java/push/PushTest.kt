/*
 * Checks push handling end to end under Robolectric. A campaign payload is built as a string map,
 * handed to the SDK and then looked up among the notification manager's active notifications by
 * its campaign id as the tag. Rich templates come with a timer JSON; their alarms are read from
 * the alarm manager shadow and fired by broadcasting to the rich push receiver. Each test restarts
 * the SDK, usually without a server, and one test starts a stub server for media. The permission
 * test adds a second instance and waits on a listener and on stored attributes.
 */
package push

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.moengage.core.internal.push.PushManager
import com.moengage.pushbase.internal.PushController
import compliance.CoreInternalHelper
import config2.StorageEncryptionConfig
import config2.StorageSecurityConfig
import executor.ExecutorManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import push.permission.onPermissionGranted
import registry.PermissionListenerRegistry
import registry.PushPermissionListener
import richpush.RichPushActionReceiver
import sdk.init.InitConfig
import stub.StubServer
import testing.Sdk
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val notificationManager get() = Sdk.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val alarmManager get() = Sdk.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Payload values must be strings, so the rich push JSON is nested in a features object and
     * serialized; with no richPush only the four base keys are sent.
     */
    private fun payload(campaignId: String, richPush: JSONObject? = null) = mapOf(
        "gcm_campaign_id" to campaignId, "gcm_title" to "Sale", "gcm_alert" to "Half price today", "displayName" to "sale"
    ) + (richPush?.let { mapOf("moeFeatures" to JSONObject().put("richPush", it).toString()) } ?: emptyMap())

    /**
     * The same template type is used for the collapsed and expanded views. Expiry is 600,000 ms
     * (ten minutes) after now and the progress interval is 60,000 ms, so a fresh timer is well
     * short of expiring.
     */
    private fun timer(type: String) = JSONObject()
        .put("collapsed", JSONObject().put("type", type)).put("expanded", JSONObject().put("type", type))
        .put("defaultText", JSONObject().put("title", "Ends soon").put("message", "Hurry").put("summary", "Sale"))
        .put("timer", JSONObject().put("expiry", System.currentTimeMillis() + 600_000).put("progressInterval", 60_000))

    /**
     * Returns null once the notification with that tag has been removed.
     */
    private fun shown(tag: String): Notification? = notificationManager.activeNotifications.firstOrNull { it.tag == tag }?.notification

    /** Sends the alarm's broadcast through the manifest's receiver and waits for its work. */
    private fun fire(action: String, campaignId: String) {
        val pool = ExecutorManager.getExecutor() as ThreadPoolExecutor
        // The completed-task count is read before the broadcast, so the wait below ends only after
        // at least one task submitted afterwards has finished.
        val completed = pool.completedTaskCount
        Sdk.app.sendBroadcast(
            Intent(action).setClass(Sdk.app, RichPushActionReceiver::class.java).putExtras(Bundle().apply {
                putString("gcm_campaign_id", campaignId)
                putString("displayName", "sale")
            })
        )
        // Idling the main looper runs the receiver, which hands its work to the executor pool.
        shadowOf(Looper.getMainLooper()).idle()
        while (pool.completedTaskCount == completed) Thread.sleep(10)
        Sdk.idle()
    }

    @Test
    fun aPayloadIsStoredAndShownUnderItsTag() {
        val instance = Sdk.restart(null)!!
        CoreInternalHelper.instance.initPush(Sdk.app)
        CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("c1"))
        // The notification is posted under the campaign id as its tag.
        val notification = shown("c1")!!
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Showing the first notification also creates the SDK's default channel.
        assertNotNull(notificationManager.getNotificationChannel("moe_default_channel"))

        // A Bundle holding the same string keys takes a second path into the SDK and ends in the
        // same way: it is shown and stored by its campaign id.
        CoreInternalHelper.instance.handlePushBundle(Sdk.app, instance, Bundle().apply {
            payload("c2").forEach { (key, value) -> putString(key, value) }
        })
        assertNotNull(shown("c2"))
        assertNotNull(PushController.getInstance().getStoredPayload(Sdk.app, instance, "c2"))
    }

    @Test
    fun aTimerGetsItsAlarmAndItsExpiryRemovesTheNotification() {
        Sdk.restart(null)
        CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("t1", timer("timer")))
        val notification = shown("t1")!!
        assertEquals("Ends soon", notification.extras.getString(Notification.EXTRA_TITLE))
        // A plain timer template schedules exactly one alarm, the one for expiry.
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)

        fire("action_timer_on_expiry", "t1")
        assertEquals(null, shown("t1"))
        // Expiry removes both the notification and its alarm.
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun progressUpdatesRepostWhileShownAndStopOnceDismissed() {
        Sdk.restart(null)
        CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("p1", timer("timerWithProgressbar")))
        // The progress-bar variant schedules two alarms, which the later steps imply are the
        // expiry alarm and the progress-update alarm.
        assertEquals(2, shadowOf(alarmManager).scheduledAlarms.size)

        fire("action_progress_update", "p1")
        assertNotNull(shown("p1"))
        // An update while the notification is shown reposts it and keeps both alarms scheduled.
        assertEquals(2, shadowOf(alarmManager).scheduledAlarms.size)

        // Cancels the notification by its tag and the id given here, as a user dismissal would.
        notificationManager.cancel("p1", 17987)
        fire("action_progress_update", "p1")
        // With the notification gone, the next update clears both alarms instead of reposting.
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun theProgressBarAdvancesToTheExpiryAndARepostDoesNotAlertAgain() {
        Sdk.restart(null)
        val richPush = timer("timerWithProgressbar")
        // An expiry only 1 second ahead lets the test wait past it and see the bar at its end.
        val expiry = System.currentTimeMillis() + 1_000
        richPush.getJSONObject("timer").put("expiry", expiry)
        CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("p2", richPush))
        val first = shown("p2")!!
        assertEquals(100, first.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        // The first post has ONLY_ALERT_ONCE unset, so it may alert.
        assertEquals(0, first.flags and Notification.FLAG_ONLY_ALERT_ONCE)

        // Waiting until after expiry means the next update computes the progress at the end of the
        // 0 to 100 range.
        while (System.currentTimeMillis() < expiry) Thread.sleep(50)
        fire("action_progress_update", "p2")
        val reposted = shown("p2")!!
        assertEquals(100, reposted.extras.getInt(Notification.EXTRA_PROGRESS))
        // The repost sets ONLY_ALERT_ONCE, so updating the notification does not alert the user
        // again.
        assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, reposted.flags and Notification.FLAG_ONLY_ALERT_ONCE)
    }

    @Test
    fun anImageBannerShowsItsPictureOrAPlainNotification() {
        // The server is started inside this test because only this test needs media; the finally
        // block stops it even when an assertion fails.
        val server = StubServer(File("stubs/server/campaigns.json")).start()
        try {
            Sdk.restart(server)
            // Builds an image banner template whose single card holds one image widget pointing at
            // a file under the stub server's media path.
            fun banner(image: String) = JSONObject().put("collapsed", JSONObject().put("type", "imageBanner"))
                .put("expanded", JSONObject().put("type", "imageBanner")).put(
                    "cards", JSONArray().put(
                        JSONObject().put("id", 1).put("widgets", JSONArray().put(
                            JSONObject().put("id", 0).put("type", "image").put("content", server.baseUrl + "media/" + image)
                        ))
                    )
                )
            CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("b1", banner("banner.png")))
            // The served image ends up as the notification's big picture.
            assertNotNull(shown("b1")!!.extras.get(Notification.EXTRA_PICTURE))

            CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("b2", banner("missing.png")))
            val plain = shown("b2")!!
            assertNull(plain.extras.get(Notification.EXTRA_PICTURE))
            // When the image cannot be fetched, the notification still shows, with no picture and
            // no extra that holds the image URL.
            assertTrue(plain.extras.keySet().none { plain.extras.get(it).toString().contains("missing.png") })

            // An expanded template that is not known leaves the notification plain too.
            val unknown = banner("banner.png").put("expanded", JSONObject().put("type", "flipbook"))
            CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("b3", unknown))
            assertNull(shown("b3")!!.extras.get(Notification.EXTRA_PICTURE))
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPayloadThatIsNotACampaignIsNeitherShownNorStored() {
        val instance = Sdk.restart(null)!!
        // With no campaign id key the map is not treated as a campaign, so nothing is posted.
        CoreInternalHelper.instance.processPushPayload(Sdk.app, mapOf("title" to "Hi", "body" to "There", "from" to "someone"))
        Sdk.idle()
        assertTrue(notificationManager.activeNotifications.isEmpty())
        // A lookup by an empty campaign id finds nothing stored.
        assertNull(PushController.getInstance().getStoredPayload(Sdk.app, instance, ""))
    }

    @Test
    fun storedPayloadsMoveIntoEncryptedStorageAndAreClearedWithTheInstancesPushData() {
        Sdk.restart(null)
        CoreInternalHelper.instance.processPushPayload(Sdk.app, payload("kept"))
        // Restarting with storage encryption turned on moves the stored payload into encrypted
        // storage; the lookup below reads it through the new instance.
        val encrypted = Sdk.restart(null, InitConfig(Sdk.APP_ID).apply {
            storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(true))
        })!!
        assertEquals("Sale", PushController.getInstance().getStoredPayload(Sdk.app, encrypted, "kept")!!.getString("gcm_title"))
        // Clearing the instance's push data removes stored payloads as well.
        PushManager.clearData(Sdk.app, encrypted)
        assertNull(PushController.getInstance().getStoredPayload(Sdk.app, encrypted, "kept"))
    }

    @Test
    fun aGrantedPermissionReachesTheListenerAndEachInstance() {
        val first = Sdk.restart(null)!!
        // A second app id gives a second registered instance, so the grant has to reach both.
        val second = Sdk.app.start(InitConfig("SECOND_APP"))!!
        Sdk.idle()
        val heard = mutableListOf<Pair<Boolean, Boolean>>()
        PermissionListenerRegistry.addListener(PushPermissionListener {
            // Each call records the granted flag and whether it ran on the main thread.
            heard.add(it to (Looper.myLooper() == Looper.getMainLooper()))
        })
        onPermissionGranted(Sdk.app, null)
        // One 5-second deadline covers both the listener wait and the attribute waits below.
        val end = System.currentTimeMillis() + 5_000
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The listener is called exactly once, with true, on the main thread.
        assertEquals(listOf(true to true), heard)
        listOf(first, second).forEach { instance ->
            while (CoreInternalHelper.instance.getStoredAttribute(Sdk.app, instance, "moe_push_opted").value.isEmpty() &&
                System.currentTimeMillis() < end
            ) Thread.sleep(10)
            // Every instance stores the attribute as true, written in the background, which is why
            // each value is polled until it is non-empty.
            assertEquals("true", CoreInternalHelper.instance.getStoredAttribute(Sdk.app, instance, "moe_push_opted").value)
        }
    }
}
