/*
 * Wraps the image view it was given in a new FrameLayout that matches its parent's width and wraps
 * its content's height. buildView reads none of its parameters.
 */
package inapp.videonudge

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.model.NativeCampaign
import app.model.ViewCreationMeta
import app.model.enums.LayoutType
import app.sdk.model.Dimensions
import app.sdk.model.SdkInstance

/**
 * Builds a nudge's GIF, centred in a frame that spans the nudge.
 */
internal class ResizeableNudgeViewBuilder(
    context: Context,
    sdkInstance: SdkInstance,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaign,
    density: Float,
    private val imageView: ImageView
) : NudgeViewBuilder(sdkInstance, context, viewCreationMeta, payload, density) {

    /**
     * Each call makes a new frame and adds the same image view to it. A second call, or an image
     * view that already has a parent, makes addView throw IllegalStateException.
     */
    override fun buildView(parentOrientation: LayoutType, primaryContainerLayout: RelativeLayout, secondaryLayout: Dimensions): View =
        FrameLayout(context).apply {
            addView(imageView)
            // These are LinearLayout params, so they size the frame correctly only inside a
            // LinearLayout parent.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
}
