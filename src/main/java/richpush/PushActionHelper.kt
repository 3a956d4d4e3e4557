package richpush

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import app.sdk.model.SdkInstance

/**
 * The alarms of a rich push notification (its timer's expiry and its progress updates) and its
 * removal.
 */
internal object PushActionHelper {
    const val ACTION_PROGRESS_UPDATE = "action_progress_update"
    const val ACTION_TIMER_ON_EXPIRY = "action_timer_on_expiry"
    /**
     * Fixed id, so removeNotification tells notifications apart by their tag alone.
     */
    const val NOTIFICATION_ID = 17987

    /**
     * The alarm's intent for [action] on the campaign in [payload]; the same campaign and action
     * always give the same intent, so it can be cancelled.
     */
    fun alarmIntent(context: Context, action: String, payload: Bundle): PendingIntent {
        // A payload without a campaign id uses "", so all such payloads share one alarm per
        // action.
        val campaignId = payload.getString("gcm_campaign_id") ?: ""
        val intent = Intent(context, RichPushActionReceiver::class.java).setAction(action).putExtras(payload)
        // The request code is the hash of campaign id plus action, so equal pairs always give the
        // same code. FLAG_UPDATE_CURRENT puts the newest payload's extras into an existing intent.
        return PendingIntent.getBroadcast(
            context, (campaignId + action).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun cancelAlarms(context: Context, payload: Bundle, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "RichPush_5.1.0_PushActionHelper cancelAlarms() : ${payload.getString("gcm_campaign_id")}" }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Both kinds of alarm are cancelled, whether or not they were set.
        listOf(ACTION_PROGRESS_UPDATE, ACTION_TIMER_ON_EXPIRY).forEach {
            alarmManager.cancel(alarmIntent(context, it, payload))
        }
    }

    fun removeNotification(
        context: Context,
        payload: Bundle,
        campaignName: String,
        notificationTag: String?,
        sdkInstance: SdkInstance
    ) {
        sdkInstance.logger.log { "RichPush_5.1.0_PushActionHelper removeNotification() : $campaignName, $notificationTag" }
        // A null tag removes only the untagged notification with this id.
        NotificationManagerCompat.from(context).cancel(notificationTag, NOTIFICATION_ID)
    }
}
