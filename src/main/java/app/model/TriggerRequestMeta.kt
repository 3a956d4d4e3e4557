/*
 * Carries an event's name, its JSON attributes and its timestamp, kept as a string.
 */
package app.model

import org.json.JSONObject

data class TriggerRequestMeta(
    val eventName:String,
    val attributes:JSONObject,
    val timeStamp:String
)
