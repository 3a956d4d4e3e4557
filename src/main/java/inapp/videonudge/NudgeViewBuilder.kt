/*
 * Gives media nudges their common view helpers on top of the base layout builder. The display mode
 * is read once, at construction, from the primary container's style, and FULLSCREEN then widens
 * the parent and darkens the video container. Control icons are sized from dp constants times the
 * density. The helpers switch the controller and the mute buttons between visible and GONE, and
 * size the video frame. Subclasses supply the view itself through buildView.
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
import app.model.enums.DisplayMode
import app.model.enums.LayoutType
import app.sdk.model.Dimensions
import app.sdk.model.SdkInstance
import app.style.ContainerStyle

/**
 * Builds a nudge's media view and its controls.
 */
internal abstract class NudgeViewBuilder(
    sdkInstance: SdkInstance,
    protected val context: Context,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaign,
    density: Float
) : BaseNudgeViewBuilder(sdkInstance, viewCreationMeta, payload, density) {

    /**
     * This is set while the object is being built, from the payload the base class already holds.
     * A style without a display mode counts as MINIMISED.
     */
    protected val displayMode: DisplayMode = getPrimaryContainerStyle().displayMode ?: DisplayMode.MINIMISED

    private var backgroundView: ImageView? = null

    /**
     * The payload must have a primary container whose style is a ContainerStyle. Otherwise the !!
     * throws NullPointerException, or the cast throws ClassCastException, and this happens already
     * during construction.
     */
    protected fun getPrimaryContainerStyle() = payload.primaryContainer!!.style as ContainerStyle

    /**
     * Over the whole screen the nudge's container fills its parent's width.
     */
    protected fun updateParentLayout(layout: RelativeLayout?) {
        // In any mode but FULLSCREEN this does nothing. It also does nothing when the layout or
        // its layoutParams are null.
        if (displayMode == DisplayMode.FULLSCREEN) layout?.layoutParams?.width = RelativeLayout.LayoutParams.MATCH_PARENT
    }

    /**
     * The view is only kept in backgroundView, and the style argument is not read.
     */
    fun setBackgroundView(style: ContainerStyle, imageView: ImageView) {
        backgroundView = imageView
    }

    /**
     * This matches getDimensions: the device width by the device height less the status bar. For
     * example, 1080×2400 with a 60 px status bar gives 1080×2340.
     */
    protected fun getFullScreenDimension(style: ContainerStyle) = getDimensions(style)

    /**
     * The square's side in pixels is 48 dp times the density, truncated. At density 2.75 that is
     * 132 px. The gravity only takes effect inside a FrameLayout parent.
     */
    protected fun createImageView(gravity: Int, resourceId: Int) = ImageView(context).apply {
        setImageResource(resourceId)
        val size = (CONTROL_SIZE_DP * density).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size, gravity)
    }

    protected fun setControllerVisibility(controller: FrameLayout, isVisible: Boolean) {
        // GONE takes the controller out of the layout, so it takes up no space, instead of only
        // hiding it.
        controller.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * While muted the unmute button shows, and the mute button otherwise.
     */
    protected fun setMuteButtonsVisibility(isMute: Boolean, muteButton: ImageView, unmuteButton: ImageView) {
        // The two flags are opposite, so exactly one of the two buttons shows at any time.
        muteButton.visibility = if (isMute) View.GONE else View.VISIBLE
        unmuteButton.visibility = if (isMute) View.VISIBLE else View.GONE
    }

    /**
     * The media frame spans the container's width and takes the video's size, holding the video
     * view with the controller over it; over the whole screen the container is dark behind it.
     */
    protected fun setupVideoContainer(
        parentContainer: RelativeLayout,
        videoFrame: FrameLayout,
        dimension: Dimensions,
        displayMode: DisplayMode,
        controller: FrameLayout,
        videoView: View
    ) {
        if (displayMode == DisplayMode.FULLSCREEN) parentContainer.setBackgroundColor(android.graphics.Color.BLACK)
        videoFrame.minimumWidth = dimension.width
        // The height never falls below 48 dp. For example, a 90 px video at density 3 gives
        // max(90, 144) = 144.
        videoFrame.minimumHeight = maxOf(dimension.height, (MIN_HEIGHT_DP * density).toInt())
        // The view is added only while it has no parent, so calling this again does not hit
        // addView's exception for a view that already has one.
        if (videoView.parent == null) videoFrame.addView(videoView)
        // The controller's height follows the frame's minimum, so the controller covers the same
        // height.
        controller.minimumHeight = videoFrame.minimumHeight
    }

    /**
     * Subclasses return the nudge's media view. The resizeable builder ignores all three
     * parameters.
     */
    abstract fun buildView(parentOrientation: LayoutType, primaryContainerLayout: RelativeLayout, secondaryLayout: Dimensions): View

    /**
     * Both values are in dp and are turned into pixels by multiplying with the density.
     */
    private companion object {
        const val CONTROL_SIZE_DP = 48
        const val MIN_HEIGHT_DP = 48
    }
}
