package app.model.actions

import org.json.JSONObject

/**
 * What a click does: "dismiss", "navigate" (data: {"url"}), "track_event" (data: {"name",
 * "attributes"}), "copy_text" (data: {"text"}) or "rating_change" (with its own actions).
 */
open class InAppAction(val actionType: String, val data: JSONObject) {
    /**
     * Prints the action's data in full.
     */
    override fun toString() = "InAppAction(actionType=$actionType, data=$data)"
}
