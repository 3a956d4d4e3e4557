package app.model

import app.model.actions.InAppAction
import app.model.enums.WidgetType
import org.json.JSONObject

/**
 * A widget, with its actions on click and the events it tracks ([events]: "focus" and the like,
 * each an event name with attributes).
 */
class InAppWidget(
    id: Int,
    val widgetType: WidgetType,
    val content: WidgetContent,
    val actions: List<InAppAction>?,
    val events: JSONObject?
) : InAppElement(id) {
    /**
     * Leaves out actions and events to keep the string short.
     */
    override fun toString() = "InAppWidget(id=$id, widgetType=$widgetType, content=$content)"
}
