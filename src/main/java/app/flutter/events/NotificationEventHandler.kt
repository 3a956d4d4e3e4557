/*
 * Streams notification title, type and payload to a Flutter listener as one map per event;
 * onListen stores the sink and onCancel clears it.
 */
package app.flutter.events

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

class NotificationEventHandler : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(dummy: Any?) {
        eventSink = null
    }

    fun sendNotification(title: String?, type: String?, payload: String?) {
        // Delivery runs on the main looper, and the sink is read only then, so events sent with no
        // listener attached are dropped.
        mainHandler.post {
            dispatchEvent(title, type, payload)
        }
    }

    private fun dispatchEvent(title: String?, type: String?, payload: String?) {
        eventSink?.success(
            mapOf(
                "TITLE" to title,
                "TYPE" to type,
                "PAYLOAD" to payload
            )
        )
    }
}
