/*
 * Event wrapping a push permission result under a given event type.
 */
package events

import push.PermissionResult
import sdkevents.Event
import sdkevents.EventType

class PermissionEvent constructor(
    eventType: EventType,
    val result: PermissionResult
) : Event(eventType) {
    /**
     * Prints only the result.
     */
    override fun toString(): String = "PermissionEvent(result=$result)"
}
