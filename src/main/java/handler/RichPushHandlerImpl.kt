/*
 * Turns a payload's rich push settings into changes on the notification builder: default text, a
 * big picture from the first card's image widget, and a countdown timer with an optional progress
 * bar. build first asks RichPushEvaluator whether rich push can show. If it cannot, build returns
 * a default state and leaves the builder as given. A timer template schedules an expiry alarm, and
 * a template with a progress bar also schedules a repeating alarm. Both alarms carry the extras
 * built by alarmPayload.
 */
package handler

import android.app.AlarmManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.sdk.model.SdkInstance
import com.moengage.pushbase.internal.PushController
import org.json.JSONObject
import push.richpush.NotificationData
import push.richpush.RichPushTemplateState
import push.richpush.TextContent
import richpush.PushActionHelper
import richpush.RichPushEvaluator
import template.Card
import template.DefaultText
import template.Widget
import utils.downloadBitmap

/**
 * Applies the rich push part of a payload ("moeFeatures": {"richPush": {...}}) to the
 * notification: "collapsed" and "expanded" name the templates ({"type": ...}), "defaultText" the
 * title, message and summary, "timer" ({"expiry": UTC millis, "progressInterval": millis}) a timer
 * and "cards" the cards with their widgets ({"id", "type", "content"}; the image widget's content is
 * its picture's URL).
 */
internal class RichPushHandlerImpl {
    private val tag = "RichPush_5.1.0_RichPushHandlerImpl"

    fun build(context: Context, metaData: NotificationData, sdkInstance: SdkInstance): RichPushTemplateState {
        val evaluator = RichPushEvaluator(sdkInstance.logger)
        // When the evaluator refuses, nothing below runs and the state holds its constructor
        // defaults.
        if (!evaluator.canShowRichPush(metaData.payload)) return RichPushTemplateState()
        val payload = metaData.payload.payload
        // moeFeatures holds the rich push JSON as a string, so it is parsed first; getJSONObject
        // throws when richPush is absent.
        val richPush = JSONObject(payload.getString("moeFeatures")!!).getJSONObject("richPush")
        // optString gives an empty string, not null, when the object lacks type, so collapsedType
        // is null only when the collapsed object itself is missing; expandedType works the same
        // way.
        val collapsedType = richPush.optJSONObject("collapsed")?.optString("type")
        val expandedType = richPush.optJSONObject("expanded")?.optString("type")
        // Name passed to the alarms: displayName, else the expanded type, else the collapsed type,
        // else empty; with only collapsed {"type": "A"} present it is A.
        val templateName = payload.getString("displayName") ?: expandedType ?: collapsedType ?: ""
        val builder = metaData.notificationBuilder

        // Missing title, message or summary read as empty strings, and the text is applied only if
        // the evaluator accepts it.
        richPush.optJSONObject("defaultText")?.let {
            DefaultText(it.optString("title"), it.optString("message"), it.optString("summary"))
        }?.takeIf { evaluator.isDefaultTextValid(it) }?.let {
            val text = TextContent(it.title, it.message, it.summary)
            builder.setContentTitle(text.title).setContentText(text.message).setSubText(text.summary)
        }

        // Only the first card is read; with no widgets array the count is 0, so the map never runs
        // and the !! inside it is reached only when widgets exists.
        val card = richPush.optJSONArray("cards")?.optJSONObject(0)?.let { cardJson ->
            val widgets = cardJson.optJSONArray("widgets")
            Card(cardJson.optInt("id"), (0 until (widgets?.length() ?: 0)).map {
                // getInt and getString throw when a widget lacks id or type, which ends the whole
                // build.
                widgets!!.getJSONObject(it).let { widget ->
                    Widget(widget.getInt("id"), widget.getString("type"), widget.optString("content"))
                }
            })
        }
        if (card != null && evaluator.hasImageWidget(card)) {
            // The picture shows expanded; one that cannot be loaded leaves a plain notification.
            card.widgets.first { it.id == 0 }.content.downloadBitmap()?.let {
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
            }
        }

        // getJSONObject throws when a timer template comes without a timer object.
        if (evaluator.hasTimerType(collapsedType, expandedType)) {
            val timer = richPush.getJSONObject("timer")
            scheduleTimer(context, sdkInstance, payload, templateName, timer, builder)
            // The progress bar and its repeating alarm are added only for the progress-bar variant
            // of the timer.
            if (evaluator.hasTimerWithProgressbar(collapsedType, expandedType)) {
                setProgress(payload, timer, builder)
                scheduleProgressUpdate(context, payload, templateName, timer)
            }
        }
        // A template counts as custom whenever its object exists, even with an empty type;
        // shouldReRenderBackupTemplate is always false from here.
        return RichPushTemplateState(
            hasCustomCollapsedTemplate = collapsedType != null,
            hasCustomExpandedTemplate = expandedType != null,
            shouldReRenderBackupTemplate = false
        )
    }

    /**
     * The alarm extras hold only the campaign id, app id and template name, not the rest of the
     * payload.
     */
    private fun alarmPayload(payload: Bundle, templateName: String) = Bundle().apply {
        putString("gcm_campaign_id", payload.getString("gcm_campaign_id"))
        putString("moe_app_id", payload.getString("moe_app_id"))
        putString("displayName", templateName)
    }

    /**
     * The notification counts down to the expiry, when an alarm removes it.
     */
    private fun scheduleTimer(
        context: Context,
        sdkInstance: SdkInstance,
        payload: Bundle,
        templateName: String,
        timer: JSONObject,
        builder: NotificationCompat.Builder
    ) {
        // expiry is in UTC millis and serves as the chronometer target, the timeout and the alarm
        // time.
        val expiry = timer.getLong("expiry")
        sdkInstance.logger.log { "$tag scheduleTimer() : expiry at $expiry" }
        // setTimeoutAfter takes a duration, so the expiry becomes millis from now: expiry
        // 1,000,000 with now 940,000 removes the notification after 60,000 ms. The chronometer
        // counts down to the expiry.
        builder.setWhen(expiry).setUsesChronometer(true).setChronometerCountDown(true).setTimeoutAfter(
            expiry - System.currentTimeMillis()
        )
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
            AlarmManager.RTC_WAKEUP, expiry,
            PushActionHelper.alarmIntent(context, PushActionHelper.ACTION_TIMER_ON_EXPIRY, alarmPayload(payload, templateName))
        )
    }

    /**
     * The progress bar goes from the time the notification was first shown to the expiry.
     */
    private fun setProgress(payload: Bundle, timer: JSONObject, builder: NotificationCompat.Builder) {
        val now = System.currentTimeMillis()
        // A shown time that is missing or not a number falls back to now, which starts the bar at
        // 0.
        val shownAt = payload.getString(PushController.KEY_SHOWN_TIME)?.toLongOrNull() ?: now
        // Coercing to at least 1 keeps the division below from hitting zero when the expiry is at
        // or before shownAt.
        val total = (timer.getLong("expiry") - shownAt).coerceAtLeast(1)
        // Percent of the span elapsed: shownAt 0, expiry 1000 and now 250 give 25; the result is
        // clamped to 0..100 on a max of 100.
        builder.setProgress(100, ((now - shownAt) * 100 / total).coerceIn(0, 100).toInt(), false)
    }

    /**
     * The notification is posted again at each progress interval until the expiry.
     */
    private fun scheduleProgressUpdate(context: Context, payload: Bundle, templateName: String, timer: JSONObject) {
        // optLong gives 60,000 ms when progressInterval is absent; the first repeat fires one
        // interval after now.
        val interval = timer.optLong("progressInterval", 60_000L)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setRepeating(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
            PushActionHelper.alarmIntent(context, PushActionHelper.ACTION_PROGRESS_UPDATE, alarmPayload(payload, templateName))
        )
    }
}
