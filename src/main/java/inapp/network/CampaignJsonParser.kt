/*
 * Turns a campaign payload into native, self-handled or HTML campaign models, reading the
 * campaign-level meta with CampaignParser in every case. For native campaigns it walks the primary
 * container recursively: container reads its style and children, item picks container or widget by
 * "type", and widget builds the style that fits its WidgetType. Actions, including nested
 * rating_change ones, go through action and actions. Optional keys fall back to defaults. Absent
 * required keys make the JSON getters throw, and unknown enum names make valueOf throw.
 */
package inapp.network

import app.model.HtmlCampaign
import app.model.InAppElement
import app.model.InAppWidget
import app.model.Margins
import app.model.NativeCampaign
import app.model.RawPadding
import app.model.BorderStyle
import app.model.Widget
import app.model.WidgetContainer
import app.model.WidgetContent
import app.model.actions.InAppAction
import app.model.enums.DisplayMode
import app.model.enums.ItemType
import app.model.enums.LayoutType
import app.model.enums.Position
import app.model.enums.Visibility
import app.model.enums.WidgetType
import app.sdk.rating.CustomRatingComponent
import app.sdk.rating.RatingIcon
import app.sdk.rating.RatingIconState
import app.sdk.style.RatingIconStyle
import app.style.AlignmentStyle
import app.style.AnimationStyle
import app.style.Background
import app.style.ButtonStyle
import app.style.ContainerStyle
import app.style.FontStyle
import app.style.ImageStyle
import app.style.PrimaryInfo
import app.style.RatingStyle
import app.style.TextStyle
import app.style.WidgetStyle
import inapp.actions.RatingChangeAction
import inapp.cache.CampaignParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a campaign's payload into the model the view engine renders. The schema is described
 * in stubs/server/CAMPAIGNS.md.
 */
internal class CampaignJsonParser {

    /**
     * "primary_container" is required, so getJSONObject throws without it; "dismiss_action" is
     * optional and becomes null when absent.
     */
    fun parseNative(json: JSONObject) = NativeCampaign(
        CampaignParser().parseCampaign(json),
        container(json.getJSONObject("primary_container")),
        json.optJSONObject("dismiss_action")?.let { action(it) }
    )

    /**
     * Only the meta is parsed, with no container or dismiss action; display() hands such campaigns
     * to the app's display handler instead of building a view.
     */
    fun parseSelfHandled(json: JSONObject) = NativeCampaign(CampaignParser().parseCampaign(json), null, null)

    /**
     * "html" is required. Each key in "assets" maps to its string value, so {"logo":"a.png"}
     * becomes mapOf("logo" to "a.png"). A missing assets object gives an empty map.
     */
    fun parse(json: JSONObject): HtmlCampaign {
        val assets = json.optJSONObject("assets") ?: JSONObject()
        return HtmlCampaign(
            CampaignParser().parseCampaign(json), json.getString("html"),
            assets.keys().asSequence().associateWith { assets.getString(it) }
        )
    }

    /**
     * Only the exact value "container" nests a container. Any other "type" is parsed as a widget,
     * and that path then requires "widget_type".
     */
    private fun item(json: JSONObject): Widget = if (json.getString("type") == "container") {
        Widget(ItemType.CONTAINER, container(json))
    } else {
        Widget(ItemType.WIDGET, widget(json))
    }

    /**
     * Nesting depth follows the JSON through item(). Missing "items" gives no children and missing
     * "style" gives all defaults. The layout defaults to VERTICAL and the animation resource to
     * -1. An empty or missing display_mode becomes null, so valueOf is never called with "".
     */
    private fun container(json: JSONObject): WidgetContainer {
        val style = json.optJSONObject("style") ?: JSONObject()
        val items = json.optJSONArray("items") ?: JSONArray()
        return WidgetContainer(
            json.getInt("id"),
            ContainerStyle(
                base(style),
                style.optJSONObject("animation")?.let { AnimationStyle(it.optInt("resource_id", -1)) },
                style.optString("display_mode").takeIf { it.isNotEmpty() }?.let { DisplayMode.valueOf(it) },
                style.optJSONObject("click_action")?.let { action(it) }
            ),
            LayoutType.valueOf(json.optString("layout", "VERTICAL")),
            (0 until items.length()).map { item(items.getJSONObject(it)) }
        )
    }

    private fun widget(json: JSONObject): InAppElement {
        val type = WidgetType.valueOf(json.getString("widget_type"))
        val style = json.optJSONObject("style") ?: JSONObject()
        // optString gives "" for a missing key, so has() is what separates absent content (null)
        // from an empty string.
        val value = json.optString("content").takeIf { json.has("content") }
        // This when has no else branch, so it must list every WidgetType constant; adding a
        // constant to the enum needs a new branch here.
        val content = when (type) {
            WidgetType.TEXT, WidgetType.FEEDBACK_TEXT -> WidgetContent(
                value, TextStyle(
                    base(style), font(style), style.optString("gravity").ifEmpty { null }, style.optInt("max_lines", -1),
                    Visibility.valueOf(style.optString("visibility", "VISIBLE"))
                )
            )
            WidgetType.BUTTON -> WidgetContent(
                value, ButtonStyle(
                    base(style), font(style), style.optDouble("min_height", 0.0), style.optString("gravity").ifEmpty { null },
                    PrimaryInfo(style.optBoolean("primary", false))
                )
            )
            WidgetType.IMAGE, WidgetType.VIDEO -> WidgetContent(value, ImageStyle(base(style)))
            WidgetType.RATING -> WidgetContent(value, ratingStyle(style))
            // This is the only type whose content is not a WidgetContent; it carries its icons
            // keyed by rating value.
            WidgetType.CUSTOM_RATING -> CustomRatingComponent(ratingStyle(style), ratingIcons(json.optJSONArray("rating_icons")))
            WidgetType.CLOSE_BUTTON -> WidgetContent(
                value, AlignmentStyle(base(style), Position.valueOf(style.optString("position", "RIGHT")))
            )
        }
        // A missing "actions" array gives null rather than an empty list; "events" is passed on as
        // raw JSON or null.
        return InAppWidget(json.getInt("id"), type, content, json.optJSONArray("actions")?.let { actions(it) }, json.optJSONObject("events"))
    }

    /**
     * Height and width default to 0.0, display to true and focusable to false. A missing margins
     * or padding object gives 0.0 on every side through side().
     */
    private fun base(style: JSONObject) = WidgetStyle(
        style.optDouble("height", 0.0),
        style.optDouble("width", 0.0),
        style.optJSONObject("margins").let { Margins(it.side("left"), it.side("right"), it.side("top"), it.side("bottom")) },
        style.optJSONObject("padding").let { RawPadding(it.side("left"), it.side("right"), it.side("top"), it.side("bottom")) },
        style.optJSONObject("background")?.let { Background(it.optString("color").ifEmpty { null }, it.optString("image").ifEmpty { null }) },
        style.optJSONObject("border")?.let { BorderStyle(it.optString("color").ifEmpty { null }, it.optDouble("width", 0.0), it.optDouble("radius", 0.0)) },
        style.optBoolean("display", true),
        style.optBoolean("focusable", false)
    )

    /**
     * Accepts a null receiver so base() can pass a missing margins or padding object straight in.
     */
    private fun JSONObject?.side(name: String) = this?.optDouble(name, 0.0) ?: 0.0

    /**
     * Without a "font" object, the size is 14.0, the color is null and the name is "".
     */
    private fun font(style: JSONObject) = (style.optJSONObject("font") ?: JSONObject()).let {
        FontStyle(it.optDouble("size", 14.0).toFloat(), it.optString("color").ifEmpty { null }, it.optString("name"))
    }

    /**
     * The defaults are five stars, no half steps, no color and a 24.0 star size.
     */
    private fun ratingStyle(style: JSONObject) = RatingStyle(
        base(style), style.optInt("star_count", 5), style.optBoolean("half_step", false),
        style.optString("color").ifEmpty { null }, style.optDouble("star_size", 24.0)
    )

    /**
     * A null array gives an empty range, so the !! below is never reached. Each icon requires
     * "value", "selected" and "unselected". When two icons share a value, associate keeps the
     * later one.
     */
    private fun ratingIcons(icons: JSONArray?): Map<Int, RatingIcon> = (0 until (icons?.length() ?: 0)).associate {
        val icon = icons!!.getJSONObject(it)
        fun state(name: String) = icon.getJSONObject(name).let { state ->
            RatingIconState(RatingIconStyle(state.optString("color").ifEmpty { null }), state.getString("icon"))
        }
        icon.getInt("value") to RatingIcon(icon.getInt("value"), icon.optString("description"), state("selected"), state("unselected"))
    }

    private fun actions(json: JSONArray) = (0 until json.length()).map { action(json.getJSONObject(it)) }

    /**
     * A rating_change action parses its own nested "actions" array through actions(), so nesting
     * can go to any depth. Every other action_type is kept with its full JSON for the action
     * handler to read.
     */
    private fun action(json: JSONObject): InAppAction = when (val type = json.getString("action_type")) {
        "rating_change" -> RatingChangeAction(actions(json.optJSONArray("actions") ?: JSONArray()))
        else -> InAppAction(type, json)
    }
}
