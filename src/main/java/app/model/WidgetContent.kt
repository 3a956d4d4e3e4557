package app.model

import app.style.WidgetStyle

/**
 * What a widget shows: its text or media URL ([value]) and its style.
 */
open class WidgetContent(@JvmField val value: String?, @JvmField val style: WidgetStyle) {
    override fun toString() = "WidgetContent(value=$value, style=$style)"
}

/**
 * BaseComponent is another name for WidgetContent, not a separate type.
 */
typealias BaseComponent = WidgetContent
