package app.sdk.model

import org.json.JSONObject

/**
 * A tracked event: its name and attributes.
 */
class Event(val name: String, val attributes: JSONObject) {
    override fun toString() = "Event(name='$name', attributes=$attributes)"
}
