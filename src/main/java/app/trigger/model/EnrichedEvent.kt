package app.trigger.model

import org.json.JSONObject

/**
 * An event with the device's and app's details added to its attributes.
 */
class EnrichedEvent(val name: String, val attributes: JSONObject) {
    /**
     * Prints every attribute, including the added device and app details.
     */
    override fun toString() = "EnrichedEvent(name='$name', attributes=$attributes)"
}
