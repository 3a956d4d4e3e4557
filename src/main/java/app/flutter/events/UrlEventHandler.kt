/*
 * Sends URLs to a Flutter listener as maps keyed URL, with the same store, clear and main-looper
 * post cycle as the notification stream.
 */
package app.flutter.events

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

class UrlEventHandler : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun sendUrl(url: String?) {
        mainHandler.post {
            dispatchUrl(url)
        }
    }

    private fun dispatchUrl(url: String?) {
        // A null url is still delivered, as a map holding a null value.
        eventSink?.success(mapOf("URL" to url))
    }
}
