/*
 * Collects one event's attributes into a JSON object; adding a name that is already present
 * replaces the earlier value.
 */
package inapp.model

import org.json.JSONObject

/**
 * A test event's attributes.
 */
class TrackingProperties {
    val payload = JSONObject()

    fun addAttribute(name: String, value: Any) {
        payload.put(name, value)
    }
}
