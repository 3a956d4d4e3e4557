package app.inapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.model.BorderStyle
import app.model.InAppWidget
import app.model.Margins
import app.model.NativeCampaign
import app.model.Padding
import app.model.actions.InAppAction
import app.model.enums.LayoutType
import app.sdk.model.Dimensions
import app.sdk.model.SdkInstance
import app.style.ButtonStyle
import app.style.TextStyle
import app.style.WidgetStyle
import com.moengage.inapp.internal.CurrentActivityProvider
import compliance.CoreInternalHelper
import events.Properties
import inapp.actions.RatingChangeAction
import inapp.triggered.TriggeredActionHandler
import org.json.JSONObject
import ui.color.ColorUtils

/**
 * Styling, sizing and wiring of the in-app views. Sizes in the campaign are percentages of the
 * device's size; colours are "#RRGGBB" text.
 */
object ViewStyleHelper {

    /** What an in-app view's clicks need: its instance and campaign, kept on its root view. */
    private class InAppViewTag(val sdkInstance: SdkInstance, val campaign: NativeCampaign)

    /**
     * Marks [inAppView] as the campaign's root, and gives [focusView] the focus, on the main thread
     * once it is attached, with the back key's dismissal.
     */
    @JvmStatic
    fun setupInAppView(sdkInstance: SdkInstance, context: Context, focusView: View, inAppView: View, campaign: NativeCampaign) {
        /**
         * runOnRoot walks up to this tag; without it, clicks and the back key find no root and do
         * nothing.
         */
        inAppView.tag = InAppViewTag(sdkInstance, campaign)
        applyDismissAction(sdkInstance, focusView, campaign.dismissAction)
        /**
         * post delays the request to the main thread after attach, so focusView can hold focus and
         * its key listener gets the back key.
         */
        focusView.post { focusView.requestFocus() }
    }

    /**
     * Truncates toward zero: 12.5% of 1080 is 135, and 33.3% of 1080 is 359.64, which gives 359.
     */
    @JvmStatic
    fun toDeviceUnits(percentage: Double, total: Int): Int = (percentage * total / 100).toInt()

    /**
     * The style's size in pixels; a size the style leaves at 0 wraps its content.
     */
    @JvmStatic
    fun resolveDimensions(deviceDimensions: Dimensions, style: WidgetStyle) = Dimensions(
        if (style.width == 0.0) ViewGroup.LayoutParams.WRAP_CONTENT else toDeviceUnits(style.width, deviceDimensions.width),
        if (style.height == 0.0) ViewGroup.LayoutParams.WRAP_CONTENT else toDeviceUnits(style.height, deviceDimensions.height)
    )

    /**
     * Left and right scale with the device width, top and bottom with its height; Padding takes
     * them as left, right, top, bottom.
     */
    @JvmStatic
    fun resolveMargins(sdkInstance: SdkInstance, deviceDimensions: Dimensions, margins: Margins) = Padding(
        toDeviceUnits(margins.left, deviceDimensions.width), toDeviceUnits(margins.right, deviceDimensions.width),
        toDeviceUnits(margins.top, deviceDimensions.height), toDeviceUnits(margins.bottom, deviceDimensions.height)
    )

    @JvmStatic
    fun applyContainerLayoutParams(layoutParams: LinearLayout.LayoutParams, style: WidgetStyle, deviceDimensions: Dimensions) {
        val margins = style.margins
        // setMargins takes left, top, right, bottom, an order unlike Padding's.
        layoutParams.setMargins(
            toDeviceUnits(margins.left, deviceDimensions.width), toDeviceUnits(margins.top, deviceDimensions.height),
            toDeviceUnits(margins.right, deviceDimensions.width), toDeviceUnits(margins.bottom, deviceDimensions.height)
        )
    }

    /**
     * Items are centred across their parent's direction: horizontally in a column, vertically in
     * a row.
     */
    @JvmStatic
    fun applyLayoutParams(layoutParams: LinearLayout.LayoutParams, layoutType: LayoutType, style: WidgetStyle) {
        // The style is not read; only the layout type decides the gravity.
        layoutParams.gravity = if (layoutType == LayoutType.VERTICAL) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
    }

    @JvmStatic
    fun applyFrameLayoutParams(layoutParams: FrameLayout.LayoutParams, layoutType: LayoutType, style: WidgetStyle) {
        // Frame children are always centred, whatever the layout type or style.
        layoutParams.gravity = Gravity.CENTER
    }

    /**
     * A click on the view runs [action].
     */
    @JvmStatic
    fun applyClickAction(view: View, action: InAppAction?) {
        // A null action leaves any listener already on the view in place.
        action ?: return
        // The action runs against the tagged campaign root above the clicked view; a view with no
        // such root does nothing.
        view.setOnClickListener { runOnRoot(it, action) }
    }

    /**
     * The back key dismisses the campaign, running [dismissAction] first.
     */
    @JvmStatic
    fun applyDismissAction(sdkInstance: SdkInstance, view: View, dismissAction: InAppAction?) {
        // Focusable in touch mode so the view can keep focus, and get key events, on a touch
        // screen.
        view.isFocusableInTouchMode = true
        view.setOnKeyListener { v, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            // Only the key's release acts, so one press dismisses once; the campaign's own dismiss
            // action runs before the generic "dismiss".
            dismissAction?.let { runOnRoot(v, it) }
            runOnRoot(v, InAppAction("dismiss", JSONObject()))
            // Consumed, so the back key does not also reach the activity.
            true
        }
    }

    /**
     * A widget's "long_click" event ({"name", "attributes"}) is tracked on a long click.
     */
    @JvmStatic
    fun applyWidgetEvents(sdkInstance: SdkInstance, widget: View, events: JSONObject?) {
        // No events, or no "long_click" entry, leaves the widget without a long-click listener.
        val event = events?.optJSONObject("long_click") ?: return
        widget.setOnLongClickListener {
            track(sdkInstance, it.context, event)
            // Returning true consumes the long click, so no ordinary click follows it.
            true
        }
    }

    /**
     * Tracks the event that [event] describes: {"name", "attributes"}.
     */
    fun track(sdkInstance: SdkInstance, context: Context, event: JSONObject) {
        val properties = Properties()
        // Values keep their JSON types; with no "attributes" the event is tracked without
        // attributes.
        event.optJSONObject("attributes")?.let { attributes -> attributes.keys().forEach { properties.addAttribute(it, attributes.get(it)) } }
        // getString throws JSONException when "name" is missing.
        CoreInternalHelper.instance.trackEvent(context, sdkInstance, event.getString("name"), properties)
    }

    private fun runOnRoot(view: View, action: InAppAction) {
        var root: View? = view
        // Climbs parents until one carries InAppViewTag, and stops at a parent that is not a View.
        while (root != null && root.tag !is InAppViewTag) root = root.parent as? View
        val tag = root?.tag as? InAppViewTag ?: return
        // With no current activity the action is dropped.
        val activity = CurrentActivityProvider.getActivity() ?: return
        TriggeredActionHandler(activity, tag.sdkInstance).execute(root, action, tag.campaign)
    }

    /**
     * A zero or negative size gives null instead of the IllegalArgumentException
     * createScaledBitmap throws.
     */
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, dimensions: Dimensions): Bitmap? =
        if (dimensions.width <= 0 || dimensions.height <= 0) null
        else Bitmap.createScaledBitmap(bitmap, dimensions.width, dimensions.height, true)

    /**
     * Color.parseColor throws IllegalArgumentException on text it cannot parse.
     */
    @JvmStatic
    fun parseColor(color: String?): Int = Color.parseColor(ColorUtils.normalizeHexColor(color))

    /**
     * Styles other than text and button pass null on to parseColor.
     */
    @JvmStatic
    fun resolveTextColor(sdkInstance: SdkInstance, style: WidgetStyle): Int = parseColor(
        when (style) {
            is TextStyle -> style.textStyle.color
            is ButtonStyle -> style.textStyle.color
            else -> null
        }
    )

    @JvmStatic
    fun applyBorder(border: BorderStyle, drawable: GradientDrawable, density: Float) {
        // Radius and width are in dp; a width of 1.5 at density 2 strokes 3 px. A width of 0 or
        // less draws no stroke.
        drawable.cornerRadius = (border.radius * density).toFloat()
        if (border.width > 0) drawable.setStroke((border.width * density).toInt(), parseColor(border.color))
    }

    @JvmStatic
    fun createBorderDrawable(border: BorderStyle, density: Float) = GradientDrawable().also { applyBorder(border, it, density) }

    @JvmStatic
    fun createButtonBackground(sdkInstance: SdkInstance, density: Float, style: ButtonStyle): Drawable = GradientDrawable().apply {
        // Only the background colour is used; its image URL is not.
        style.background?.color?.let { setColor(parseColor(it)) }
        style.border?.let { applyBorder(it, this, density) }
    }

    @JvmStatic
    fun applyBackground(view: View, drawable: Drawable, templateType: String) {
        view.background = drawable
    }

    @JvmStatic
    fun applyBorderOffset(borderWidth: Int, layout: View) {
        // Adds the border width on every side so content stays clear of the stroke; calling this
        // twice adds it twice.
        layout.setPadding(
            layout.paddingLeft + borderWidth, layout.paddingTop + borderWidth,
            layout.paddingRight + borderWidth, layout.paddingBottom + borderWidth
        )
    }

    /**
     * "left", "right", "center", "top" or "bottom"; null for none or another value.
     */
    @JvmStatic
    fun parseGravity(gravity: String?): Int? = when (gravity?.lowercase()) {
        "left" -> Gravity.START
        "right" -> Gravity.END
        "center" -> Gravity.CENTER
        "top" -> Gravity.TOP
        "bottom" -> Gravity.BOTTOM
        else -> null
    }

    /**
     * The first RatingChangeAction; null for a null list or when there is none.
     */
    @JvmStatic
    fun findRatingChangeAction(actions: List<InAppAction>?): RatingChangeAction? =
        actions?.firstOrNull { it is RatingChangeAction } as? RatingChangeAction

    /**
     * The rating goes into the attributes of the events the actions track.
     */
    @JvmStatic
    fun applyRatingValue(actions: List<InAppAction>, rating: Int) {
        // Changes the actions' data in place; only track_event actions get the rating, and an
        // earlier rating is overwritten.
        actions.filter { it.actionType == "track_event" }.forEach {
            // Creates and attaches an attributes object when the action has none.
            val attributes = it.data.optJSONObject("attributes") ?: JSONObject().also { new -> it.data.put("attributes", new) }
            attributes.put("rating", rating)
        }
    }

    /**
     * The focused view is brought into sight.
     */
    @JvmStatic
    fun applyFocusAction(context: Context, sdkInstance: SdkInstance, view: View, inAppView: View?, campaign: NativeCampaign) {
        // Asks the parents to scroll until the whole view is on screen.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height))
    }

    /**
     * A focused widget shows fully opaque, the others dimmed; its "focus" event is tracked.
     */
    @JvmStatic
    fun applyFocusChange(sdkInstance: SdkInstance, view: View, inAppWidget: InAppWidget, hasFocus: Boolean) {
        view.alpha = if (hasFocus) 1f else FOCUS_LOST_ALPHA
        // Only gaining focus tracks the event; losing it does not.
        if (hasFocus) inAppWidget.events?.optJSONObject("focus")?.let { track(sdkInstance, view.context, it) }
    }

    private const val FOCUS_LOST_ALPHA = 0.8f
}
