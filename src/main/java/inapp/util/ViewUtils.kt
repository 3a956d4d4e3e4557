package inapp.util

import app.inapp.view.ViewStyleHelper
import app.sdk.model.Dimensions
import app.style.WidgetStyle

/**
 * The style's size in pixels on a device of this size.
 */
fun Dimensions.computeViewDimension(style: WidgetStyle): Dimensions = ViewStyleHelper.resolveDimensions(this, style)
