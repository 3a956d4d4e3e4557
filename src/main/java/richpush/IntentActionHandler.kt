/*
 * Runs rich push alarm actions off the calling thread. handleAction submits work to an executor,
 * processAction resolves the SDK instance from the payload and queues an SDK task, and
 * dispatchAction routes by intentAction. A progress update shows the stored campaign notification
 * again while its tagged notification is still active, and otherwise cancels the alarms. A timer
 * expiry cancels the alarms and removes the notification.
 */
package richpush

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.moengage.pushbase.internal.PushController
import com.moengage.pushbase.internal.PushPayloadUtils
import executor.ExecutorManager
import core.PushUtils
import logger.Logger
import app.sdk.model.SdkInstance
import tasks.SdkTask
import text.StringUtils

/**
 * Handles the progress update and timer expiry actions of rich push notifications.
 */
internal class IntentActionHandler(
    private val context: Context,
    private val intentAction: String,
    private val payload: Bundle
) {

    private val tag = "RichPush_5.1.0_IntentActionHandler"

    /**
     * Processes the action on a background thread.
     */
    fun handleAction() {
        try {
            // Only the submission is guarded here, because the work itself runs later on the
            // executor.
            ExecutorManager.getExecutor().submit {
                processAction(this)
            }
        } catch (e: Throwable) {
            Logger.logError(1, e) {
                "$tag handleAction() : "
            }
        }
    }

    /**
     * Resolves the SDK instance for the payload and queues the action handling on it.
     */
    private fun processAction(handler: IntentActionHandler) {
        // The payload is prepared before the SDK instance lookup, which reads the same bundle.
        PushUtils.preparePayload(handler.payload)

        // With no matching SDK instance, the action is dropped without any log.
        val sdkInstance = PushController.getInstance().getSdkInstance(handler.payload) ?: return

        // Queue the actual action handling as a SDK task
        sdkInstance.taskHandler.execute(
            SdkTask("MOE_RICH_PUSH_INTENT_ACTION_TASK", false) {
                dispatchAction(sdkInstance, handler)
            }
        )
    }

    private fun dispatchAction(sdkInstance: SdkInstance, handler: IntentActionHandler) {
        sdkInstance.logger.log { "$tag handleAction(): will process ${handler.intentAction}" }
        // Any other action string is logged and then ignored.
        when (handler.intentAction) {
            "action_progress_update" -> handleProgressUpdate(handler.context, sdkInstance, handler.payload)
            "action_timer_on_expiry" -> handleTimerExpiry(handler.context, sdkInstance, handler.payload)
        }
    }

    private fun getCampaignPayload(requestId: String?, context: Context, sdkInstance: SdkInstance): Bundle? {
        // A null campaign id skips the stored-payload lookup, so both handlers return early.
        requestId ?: return null
        return PushController.getInstance().getStoredPayload(context, sdkInstance, requestId)
    }

    private fun handleProgressUpdate(context: Context, sdkInstance: SdkInstance, bundle: Bundle) {
        sdkInstance.logger.log { "$tag handleProgressUpdateAction() : will update progress value in the notification" }

        val payload = getCampaignPayload(bundle.getString("gcm_campaign_id"), context, sdkInstance)
            ?: return
        val notificationTag = PushPayloadUtils.getNotificationTag(bundle)
        sdkInstance.logger.log { "$tag handleProgressUpdateAction(): Notification Tag: $notificationTag" }
        // With a blank tag no notification can be matched, so nothing is updated and the alarms
        // stay as they are.
        if (StringUtils.isBlank(notificationTag)) return

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val activeNotifications = notificationManager.activeNotifications
        // The tag comes from the intent bundle, and a match among the active notifications means
        // the notification is still showing.
        val statusBarNotification = activeNotifications.firstOrNull { it.tag == notificationTag }

        if (statusBarNotification == null) {
             sdkInstance.logger.log { "$tag handleProgressUpdateAction() : Notification Tag: $notificationTag is in dismissed state, cancelling the progress update." }

            // The notification was dismissed, so its alarms are cancelled instead of showing it
            // again.
            PushActionHelper.cancelAlarms(context, bundle, sdkInstance)

            return
        }

        // The stored payload, not the intent bundle, is shown again with "moe_re_notify" set to
        // true.
        payload.putBoolean("moe_re_notify", true)
        PushController.getInstance().showNotification(context, payload)
    }

    private fun handleTimerExpiry(context: Context, sdkInstance: SdkInstance, bundle: Bundle) {
        sdkInstance.logger.log { "$tag handleTimerExpiryAction() : " }
        // A missing displayName returns before any alarm is cancelled or anything is dismissed.
        val campaignName = bundle.getString("displayName") ?: return
        val payload = getCampaignPayload(bundle.getString("gcm_campaign_id"), context, sdkInstance)
            ?: return
        // Alarm cancelling uses the intent bundle, while removal uses the stored payload.
        PushActionHelper.cancelAlarms(context, bundle, sdkInstance)
        dismissNotification(context, payload, campaignName, sdkInstance)
    }

    private fun dismissNotification(
        context: Context,
        payload: Bundle,
        campaignName: String,
        sdkInstance: SdkInstance
    ) {
        val notificationTag = PushPayloadUtils.getNotificationTag(payload)
        sdkInstance.logger.log { "$tag dismissNotification() : notificationTag: $notificationTag, templateName: $campaignName" }
        // The tag here comes from the stored payload, while the progress path reads it from the
        // intent bundle.
        if (StringUtils.isBlank(notificationTag)) return
        PushActionHelper.removeNotification(context, payload, campaignName, notificationTag, sdkInstance)
    }
}
