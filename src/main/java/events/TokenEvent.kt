/*
 * Event holding a push token, tagged with the event type the caller passes.
 */
package events

import sdkevents.Event
import sdkevents.EventType
import token.PushToken

class TokenEvent constructor(
    eventType: EventType,
    val token: PushToken
) : Event(eventType) {
    override fun toString(): String = "TokenEvent(token=$token)"
}
