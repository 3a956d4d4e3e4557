package richpush

import android.os.Build
import android.os.Bundle
import push.model.CampaignPayload
import collection.CollectionUtils
import logger.Logger
import org.json.JSONObject
import template.Card
import template.DefaultText
import text.StringUtils

internal class RichPushEvaluator(private val logger: Logger) {

    private val tag = "RichPush_5.1.0_Evaluator"

    /**
     * Checks whether the rich push content can be displayed or not.
     *
     * @param pushPayload Notification payload.
     * @return `true`, If rich push is supported in this device else `false`.
     */
    fun canShowRichPush(pushPayload: CampaignPayload): Boolean {
        return isRichPushTypeSupported(
            getCollapsedType(pushPayload.payload),
            getExpandedType(pushPayload.payload),
            Build.VERSION.SDK_INT
        )
    }

    /**
     * Checks whether the template is supported or not.
     *
     * @param collapsedType Template Name to be considered as a collapsed view.
     * @param expandedType  Template Name to be considered as an expanded view.
     * @param sdkInt        SDK version of the Android Operating System.
     * @return `true`, If rich push is supported in this device else `false`.
     */
    fun isRichPushTypeSupported(collapsedType: String?, expandedType: String?, sdkInt: Int): Boolean {
        // At least one of the two types must be non-blank; with both null or blank the method
        // always returns false.
        if ((collapsedType != null && !StringUtils.isBlank(collapsedType)) ||
            (expandedType != null && !StringUtils.isBlank(expandedType))
        ) {
            var isRichPush = false
            // A lone collapsed type must be in the collapsed list, and a lone expanded type in the
            // expanded list.
            if ((expandedType == null || StringUtils.isBlank(expandedType)) &&
                CollectionUtils.contains(RichPushTypes.supportedCollapsedTypes(), collapsedType) ||
                (collapsedType == null || StringUtils.isBlank(collapsedType)) &&
                CollectionUtils.contains(RichPushTypes.supportedExpandedTypes(), expandedType)
            ) {
                isRichPush = true
            }
            // When both types are set, both must be recognised, so an unknown partner type blocks
            // rich push.
            if (CollectionUtils.contains(RichPushTypes.supportedCollapsedTypes(), collapsedType) &&
                CollectionUtils.contains(RichPushTypes.supportedExpandedTypes(), expandedType)
            ) {
                isRichPush = true
            }
            // Even a recognised layout is rejected if it uses a timer template on a device below
            // Android N.
            return isRichPush && isTimerSupported(collapsedType, expandedType, sdkInt)
        }
        return false
    }

    /**
     * Checks whether the timer templates are supported in the current SDK version of the Android.
     *
     * @param collapsedType Template Name to be considered as a collapsed view.
     * @param expandedType  Template Name to be considered as an expanded view.
     * @param sdkInt        SDK version of the Android Operating System.
     * @return `true`, If Timer templates are supported in this device else `false`.
     */
    private fun isTimerSupported(collapsedType: String?, expandedType: String?, sdkInt: Int): Boolean {
        // Timer templates need API 24 (N) or newer; every other type passes regardless of the SDK
        // level.
        return when {
            (collapsedType == "timer"
                    || expandedType == "timer"
                    || collapsedType == "timerWithProgressbar"
                    || expandedType == "timerWithProgressbar") -> sdkInt >= Build.VERSION_CODES.N
            else -> true
        }
    }

    private fun getCollapsedType(payload: Bundle): String? {
        return try {
            // No "moeFeatures" string means no collapsed view, so this returns null rather than
            // logging an error.
            val moeFeatures = (payload.getString("moeFeatures") ?: return null)

            // Malformed JSON, a missing "richPush" object or a missing "type" throws, is logged
            // and yields null.
            val featuresObject = JSONObject(moeFeatures)
            val richPush = featuresObject.getJSONObject("richPush")

            if (richPush.has("collapsed")) {
                val collapsedView = richPush.getJSONObject("collapsed")
                collapsedView.getString("type")
            } else {
                null
            }
        } catch (e: Throwable) {
            logger.log(1, e) {
                "$tag getCollapsedType() : "
            }
            null
        }
    }

    private fun getExpandedType(payload: Bundle): String? {
        return try {
            // Same lookup as getCollapsedType but for the "expanded" view; any parse failure is
            // logged and yields null.
            val moeFeatures = (payload.getString("moeFeatures") ?: return null)

            val featuresObject = JSONObject(moeFeatures)
            val richPush = featuresObject.getJSONObject("richPush")

            if (richPush.has("expanded")) {
                val collapsedView = richPush.getJSONObject("expanded")
                collapsedView.getString("type")
            } else {
                null
            }
        } catch (e: Throwable) {
            logger.log(1, e) {
                "$tag getExpandedType() : "
            }
            null
        }
    }

    /**
     * Checks if the default text content is valid or not.
     *
     * @param defaultText default text of the notification
     * @return `true` when the title and message are not blank
     */
    fun isDefaultTextValid(defaultText: DefaultText): Boolean {
        return !StringUtils.isBlank(defaultText.title) && !StringUtils.isBlank(defaultText.message)
    }

    /**
     * Checks whether widgets contain timer based type or not.
     *
     * @param collapsedType Template Name to be considered as a collapsed view.
     * @param expandedType  Template Name to be considered as an expanded view.
     * @return `true`, if any of the widgets is timer based else `false`.
     */
    fun hasTimerType(collapsedType: String?, expandedType: String?): Boolean {
        // Unlike isTimerSupported, this needs both types non-null, so a timer in only one view
        // with the other null gives false.
        if (collapsedType == null || expandedType == null) return false
        return (collapsedType == "timer"
                || expandedType == "timer"
                || collapsedType == "timerWithProgressbar"
                || expandedType == "timerWithProgressbar")
    }

    /**
     * Checks whether a template has a timer with progressbar type.
     *
     * @param collapsedType Template name to be considered as a collapsed view.
     * @param expandedType  Template name to be considered as a expanded view.
     * @return `true`, if one of the template has timer with progressbar type else `false`.
     */
    fun hasTimerWithProgressbar(collapsedType: String?, expandedType: String?): Boolean {
        // Both types must be non-null, as in hasTimerType.
        if (collapsedType == null || expandedType == null) return false
        return (collapsedType == "timerWithProgressbar"
                || expandedType == "timerWithProgressbar")
    }

    fun hasImageWidget(card: Card): Boolean {
        for (widget in card.widgets) {
            // Only the widget with id 0 counts, and only when its type is "image".
            if (widget.id == 0 && "image" == widget.type) return true
        }
        return false
    }
}
