package app.model

import app.model.enums.ItemType as WidgetType

/**
 * Pairs a widget's type with its in-app widget definition.
 */
data class Widget(
    val type : WidgetType,
    val inAppWidget: InAppElement
)
