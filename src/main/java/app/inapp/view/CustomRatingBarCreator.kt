/*
 * Builds a native campaign's custom rating bar: create casts the widget's content and style, sets
 * one whole step per rating icon, and sizes the bar through ViewStyleHelper.
 */
package app.inapp.view

import android.content.Context
import android.widget.LinearLayout
import app.model.InAppWidget
import app.model.NativeCampaign
import app.model.ViewCreationMeta
import app.model.enums.LayoutType
import app.sdk.model.Dimensions
import app.sdk.model.SdkInstance
import app.sdk.rating.CustomRatingComponent
import app.style.RatingStyle
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar

/**
 * Builds a custom rating bar: one step per rating icon.
 */
internal class CustomRatingBarCreator(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val viewCreationMeta: ViewCreationMeta,
    private val campaign: NativeCampaign,
    private val density: Float
) {
    fun create(inAppWidget: InAppWidget, layoutType: LayoutType, exclude: Dimensions): MoECustomRatingBar {
        // Both casts throw ClassCastException unless the widget holds a CustomRatingComponent
        // styled by a RatingStyle, so only such widgets may be passed.
        val component = inAppWidget.content as CustomRatingComponent
        val style = component.style as RatingStyle
        return MoECustomRatingBar(context).apply {
            numStars = component.ratingIcons.size
            stepSize = 1f
            setIsIndicator(false)
            val width = ViewStyleHelper.resolveDimensions(viewCreationMeta.deviceDimensions, style).width
            // Height is starSize in dp times density, so 24 at density 2.5 gives 60 px; a style
            // width of 0 wraps content.
            layoutParams = LinearLayout.LayoutParams(width, (style.starSize * density).toInt()).also {
                ViewStyleHelper.applyLayoutParams(it, layoutType, style)
            }
        }
    }
}
