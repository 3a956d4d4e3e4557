/*
 * Models the styles of a native campaign's elements: WidgetStyle holds what every element has, and
 * each subclass copies a base WidgetStyle's eight fields through its constructor, then adds its
 * own. ViewStyleHelper turns the size and margin percentages into pixels, with a width or height
 * of 0 wrapping content, and it parses the colour strings.
 */
package app.style

import app.model.Margins
import app.model.RawPadding
import app.model.BorderStyle
import app.model.actions.InAppAction
import app.model.enums.DisplayMode
import app.model.enums.Position
import app.model.enums.Visibility

/**
 * The style every container and widget has. Width and height are percentages of the device's
 * width and height (0 for none); colours are "#RRGGBB" text.
 */
open class WidgetStyle(
    val height: Double,
    val width: Double,
    val margins: Margins,
    val padding: RawPadding,
    val background: Background?,
    val border: BorderStyle?,
    val isDisplayed: Boolean,
    val isFocusable: Boolean
) {
    /**
     * javaClass.simpleName makes each subclass print its own name; padding, background, border and
     * focusability are left out.
     */
    override fun toString() = "${javaClass.simpleName}(width=$width, height=$height, margins=$margins, displayed=$isDisplayed)"
}

class Background(val color: String?, val imageUrl: String?)

/** An animation resource of the app; -1 for none. */
class AnimationStyle(val resourceId: Int)

class FontStyle(val size: Float, val color: String?, val fontName: String)

class PrimaryInfo(val isPrimary: Boolean)

/**
 * Every subclass passes base's fields in this same order, so a field added to WidgetStyle must be
 * threaded through each constructor.
 */
class ContainerStyle(
    base: WidgetStyle,
    val animation: AnimationStyle?,
    val displayMode: DisplayMode?,
    val clickAction: InAppAction?
) : WidgetStyle(base.height, base.width, base.margins, base.padding, base.background, base.border, base.isDisplayed, base.isFocusable)

/**
 * ViewStyleHelper.resolveTextColor reads textStyle.color only from text and button styles; other
 * styles pass null to the colour parser.
 */
class TextStyle(
    base: WidgetStyle,
    val textStyle: FontStyle,
    val gravity: String?,
    val maxLines: Int,
    val visibility: Visibility
) : WidgetStyle(base.height, base.width, base.margins, base.padding, base.background, base.border, base.isDisplayed, base.isFocusable)

class ButtonStyle(
    base: WidgetStyle,
    val textStyle: FontStyle,
    val minHeight: Double,
    val gravity: String?,
    val primaryInfo: PrimaryInfo?
) : WidgetStyle(base.height, base.width, base.margins, base.padding, base.background, base.border, base.isDisplayed, base.isFocusable)

class ImageStyle(base: WidgetStyle) :
    WidgetStyle(base.height, base.width, base.margins, base.padding, base.background, base.border, base.isDisplayed, base.isFocusable)

/**
 * starSize is in dp: CustomRatingBarCreator multiplies it by density for the bar's height.
 */
class RatingStyle(
    base: WidgetStyle,
    val starCount: Int,
    val isHalfStepEnabled: Boolean,
    val color: String?,
    val starSize: Double
) : WidgetStyle(base.height, base.width, base.margins, base.padding, base.background, base.border, base.isDisplayed, base.isFocusable)

class AlignmentStyle(base: WidgetStyle, val position: Position) :
    WidgetStyle(base.height, base.width, base.margins, base.padding, base.background, base.border, base.isDisplayed, base.isFocusable)
