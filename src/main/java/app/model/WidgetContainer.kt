/*
 * A container node of a native campaign's view tree: its style, layout direction and ordered child
 * items.
 */
package app.model

import app.model.enums.LayoutType
import app.style.WidgetStyle

class WidgetContainer(
    id: Int,
    @JvmField val style: WidgetStyle,
    @JvmField val layoutType: LayoutType,
    @JvmField val items: List<Widget>
) : InAppElement(id) {
    override fun toString() = "WidgetContainer(id=$id, layoutType=$layoutType, items=$items)"
}
