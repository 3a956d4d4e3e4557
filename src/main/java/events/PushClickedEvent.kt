/*
 * Event carrying the payload of a clicked push notification.
 */
package events

import push.PushPayload
import sdkevents.Event
import sdkevents.EventType

class PushClickedEvent constructor(
    eventType: EventType,
    val payload: PushPayload
) : Event(eventType) {
    /**
     * The event type is left out of this text.
     */
    override fun toString(): String = "PushClickedEvent(payload=$payload)"
}
