/*
 * Dispatches an in-app action by type, using the activity the handler was built with. Dismissal
 * goes to the instance's ViewHandler and event tracking to ViewStyleHelper; navigation starts an
 * activity, and copying uses the system clipboard.
 */
package inapp.triggered

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.inapp.view.ViewStyleHelper
import app.model.NativeCampaign
import app.model.actions.InAppAction
import app.sdk.model.SdkInstance
import inapp.actions.RatingChangeAction

/**
 * Runs a widget's action: "dismiss" takes the campaign off the screen, "navigate" opens its URL,
 * "track_event" tracks its event, "copy_text" copies its text, and a rating change runs its own
 * actions.
 */
internal class TriggeredActionHandler(private val activity: Activity, private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.4.0_TriggeredActionHandler"

    /**
     * RatingChangeAction is matched before any actionType check. Each nested action goes back
     * through execute, so nesting of any depth is followed. Unknown types are logged at level 2
     * and otherwise ignored.
     */
    fun execute(inAppView: View?, action: InAppAction, campaign: NativeCampaign) {
        sdkInstance.logger.log { "$tag execute() : $action" }
        when {
            action is RatingChangeAction -> action.actions.forEach { execute(inAppView, it, campaign) }
            action.actionType == "dismiss" ->
                TriggeredInAppHelper.getControllerForInstance(sdkInstance).getViewHandler().dismiss(inAppView, campaign.campaignId)
            // ACTION_VIEW lets the system pick the app that handles the URL; "url" is required in
            // the action data.
            action.actionType == "navigate" ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.data.getString("url"))))
            action.actionType == "track_event" -> ViewStyleHelper.track(sdkInstance, activity, action.data)
            // Copies the required "text" with an empty clip label.
            action.actionType == "copy_text" -> (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("", action.data.getString("text")))
            else -> sdkInstance.logger.log(2) { "$tag execute() : unknown action ${action.actionType}" }
        }
    }
}
