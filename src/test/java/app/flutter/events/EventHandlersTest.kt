/*
 * Tests that NotificationEventHandler and UrlEventHandler post their events to the Flutter
 * EventSink on the main looper, even when sent from another thread. Each event arrives as a map
 * with fixed keys, and nothing arrives after onCancel.
 */
package app.flutter.events

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EventHandlersTest {

    /** Records each event with whether it arrived on the main looper. */
    private class RecordingSink : EventChannel.EventSink {
        /**
         * Each entry pairs an event with whether it was delivered on the main looper.
         */
        val events = mutableListOf<Pair<Any?, Boolean>>()
        override fun success(event: Any?) {
            events.add(event to (Looper.myLooper() == Looper.getMainLooper()))
        }
    }

    @Test
    fun notificationsReachTheListenerOnTheMainLooperUntilCancelled() {
        val handler = NotificationEventHandler()
        val sink = RecordingSink()
        handler.onListen(null, sink)
        thread { handler.sendNotification("Hi", "push", "{}") }.join()
        // The background thread has finished, but nothing has arrived yet: the event waits on the
        // main looper until it is idled.
        assertTrue(sink.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("TITLE" to "Hi", "TYPE" to "push", "PAYLOAD" to "{}") to true), sink.events)

        handler.onCancel(null)
        // After onCancel, even an event sent from the test thread adds nothing.
        handler.sendNotification("Later", "push", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sink.events.size)
    }

    @Test
    fun urlsReachTheListenerOnTheMainLooperUntilCancelled() {
        val handler = UrlEventHandler()
        val sink = RecordingSink()
        handler.onListen(null, sink)
        thread { handler.sendUrl("https://example.com/a") }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("URL" to "https://example.com/a") to true), sink.events)

        handler.onCancel(null)
        handler.sendUrl("https://example.com/b")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sink.events.size)
    }
}
