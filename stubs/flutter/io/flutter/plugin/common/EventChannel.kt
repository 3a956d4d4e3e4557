// Stand-in for the Flutter embedding's EventChannel: Flutter's engine cannot run here, so this
// holds only the types and members that app/flutter/events uses. A host that embeds Flutter
// compiles against the real class instead.
package io.flutter.plugin.common

class EventChannel {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's real EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
