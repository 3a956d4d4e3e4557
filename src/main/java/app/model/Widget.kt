package app.model

import z4.WidgetType

/**
 * Pairs a widget's type with its in-app widget definition.
 */
data class Widget(
    val type : WidgetType,
    val inAppWidget: InAppWidget
)
