/*
 * Builds an event's attributes in one JSONObject; addAttribute chains, and a null value removes
 * that name.
 */
package events

import org.json.JSONObject

/**
 * The attributes of an event.
 */
class Properties {
    private val attributes = JSONObject()

    fun addAttribute(name: String, value: Any?) = apply { attributes.put(name, value) }

    fun toJson(): JSONObject = attributes
}
