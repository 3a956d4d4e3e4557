/*
 * Checks that trackNotificationPermissionState writes the system notification setting, as set on
 * Robolectric's NotificationManager shadow, into the moe_push_opted attribute. It also checks that
 * it can ask for a sync that carries the attribute. storedValue polls the attribute every 20 ms
 * for up to five seconds and returns the last value read, which is empty if nothing was written in
 * time.
 */
package core.permission

import android.app.NotificationManager
import android.content.Context
import compliance.ComplianceHelper
import compliance.CoreInternalHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {

    private val server = StubServer().start()

    @After
    fun stopServer() = server.stop()

    private fun storedValue(): String {
        val end = System.currentTimeMillis() + 5_000
        var value = ""
        while (System.currentTimeMillis() < end) {
            value = CoreInternalHelper.instance.getStoredAttribute(Sdk.app, Sdk.app.sdkInstance!!, "moe_push_opted").value
            if (value.isNotEmpty()) break
            Thread.sleep(20)
        }
        return value
    }

    @Test
    fun thePermissionIsStoredAsTheDeviceAttributeAndTheSyncAskedForCarriesIt() {
        val instance = Sdk.restart(server)!!
        val notificationManager = Sdk.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(notificationManager).setNotificationsEnabled(false)
        trackNotificationPermissionState(Sdk.app, instance, shouldTriggerSync = true)
        Sdk.idle()
        // "false" is the stored form of disabled notifications.
        assertEquals("false", storedValue())
        assertTrue(server.received("report").any { it.body.toString().contains("moe_push_opted") })

        shadowOf(notificationManager).setNotificationsEnabled(true)
        // shouldIgnoreCachedValue makes the changed state be written even though a value is
        // already cached.
        trackNotificationPermissionState(Sdk.app, instance, shouldIgnoreCachedValue = true)
        val end = System.currentTimeMillis() + 5_000
        // storedValue returns as soon as any value exists, so it would hand back "false" at once;
        // this outer loop waits for "true" specifically.
        while (storedValue() != "true" && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("true", storedValue())
    }

    @Test
    fun whileDataTrackingIsOptedOutThePermissionIsNotStored() {
        val instance = Sdk.restart(server)!!
        ComplianceHelper(instance).disableDataTracking(Sdk.app)
        Sdk.idle()
        trackNotificationPermissionState(Sdk.app, instance, shouldIgnoreCachedValue = true, shouldTriggerSync = true)
        Sdk.idle()
        // An opted-out SDK stores nothing, so the value reads as empty.
        assertEquals("", CoreInternalHelper.instance.getStoredAttribute(Sdk.app, instance, "moe_push_opted").value)
    }
}
