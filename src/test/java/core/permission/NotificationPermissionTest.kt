package core.permission

import android.app.NotificationManager
import android.content.Context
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
    fun thePermissionIsStoredAsTheDeviceAttributeAndSyncedWhenAsked() {
        val instance = Sdk.restart(server)!!
        val notificationManager = Sdk.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(notificationManager).setNotificationsEnabled(false)
        trackNotificationPermissionState(Sdk.app, instance, shouldTriggerSync = true)
        assertEquals("false", storedValue())
        Sdk.idle()
        assertTrue(server.received("device").isNotEmpty())

        shadowOf(notificationManager).setNotificationsEnabled(true)
        trackNotificationPermissionState(Sdk.app, instance, shouldIgnoreCachedValue = true)
        val end = System.currentTimeMillis() + 5_000
        while (storedValue() != "true" && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("true", storedValue())
    }
}
