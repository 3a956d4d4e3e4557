package inapp.videonudge

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.inapp.view.ViewStyleHelper
import app.model.NativeCampaign
import app.model.ViewCreationMeta
import app.model.enums.DisplayMode
import app.sdk.model.Dimensions
import app.sdk.model.SdkInstance
import app.style.ContainerStyle

/**
 * Lays out a nudge: at the bottom of the screen, over the whole screen in FULLSCREEN mode.
 */
internal open class BaseNudgeViewBuilder(
    protected val sdkInstance: SdkInstance,
    protected val viewCreationMeta: ViewCreationMeta,
    protected val payload: NativeCampaign,
    protected val density: Float
) {
    /**
     * The container passed to the last applyLayout call; it stays null until then.
     */
    protected var parentLayout: RelativeLayout? = null

    /**
     * Only the width of the size is used: the height wraps the content, and the container sits at
     * the bottom with the style's margins.
     */
    fun applyLayout(container: RelativeLayout, style: ContainerStyle, dimensions: Dimensions) {
        parentLayout = container
        val margins = ViewStyleHelper.resolveMargins(sdkInstance, viewCreationMeta.deviceDimensions, style.margins)
        // In FULLSCREEN mode the passed dimensions are replaced by the device's width, e.g. 1080
        // on a 1080×2400 screen.
        val size = if (style.displayMode == DisplayMode.FULLSCREEN) getDimensions(style) else dimensions
        // The nudge goes into the activity's content FrameLayout (TriggeredInAppHelper).
        container.layoutParams = FrameLayout.LayoutParams(size.width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(margins.left, margins.top, margins.right, margins.bottom)
        }
    }

    /**
     * The nudge's size over the whole screen.
     */
    fun getDimensions(style: ContainerStyle) =
        Dimensions(viewCreationMeta.deviceDimensions.width, viewCreationMeta.deviceDimensions.height - viewCreationMeta.statusBarHeight)
}
