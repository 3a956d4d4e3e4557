/*
 * Keeps one controller per instance, each owning a ViewHandler that adds native campaign views
 * over the current activity's content frame and takes them off again. show builds the view on the
 * calling thread, then posts the add and the bookkeeping to the main handler. That bookkeeping
 * covers the instance's visible ids, the global visible list and the listener, and dismiss posts
 * the reverse. The visible-id set is what stops show from adding a campaign already on screen.
 */
package inapp.triggered

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.inapp.view.InAppViewEngine
import app.model.NativeCampaign
import app.model.ViewCreationMeta
import app.sdk.model.Dimensions
import app.sdk.model.SdkInstance
import com.moengage.inapp.internal.CurrentActivityProvider
import executor.ExecutorManager
import inapp.cache.InAppGlobalCache
import inapp.meta.SelfHandledCampaignMeta
import inapp.visible.VisibleCampaign

/**
 * The in-app controllers, one per instance.
 */
internal object TriggeredInAppHelper {
    private val controllers = mutableMapOf<String, InAppController>()

    /**
     * The lock together with getOrPut gives exactly one controller per instance id, created on
     * first use.
     */
    fun getControllerForInstance(sdkInstance: SdkInstance): InAppController = synchronized(controllers) {
        controllers.getOrPut(sdkInstance.instanceMeta.instanceId) { InAppController(sdkInstance) }
    }
}

/**
 * Owns a single ViewHandler, so every caller for an instance shares the same one.
 */
internal class InAppController(sdkInstance: SdkInstance) {
    private val viewHandler = ViewHandler(sdkInstance)

    fun getViewHandler() = viewHandler
}

/**
 * Puts campaigns' views over the current activity and takes them off again.
 */
internal class ViewHandler(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.4.0_ViewHandler"

    /**
     * Builds the campaign's view here and adds it over the current activity on the main thread,
     * unless the campaign is on screen already. Tells whether it is shown.
     */
    fun show(context: Context, campaign: NativeCampaign): Boolean {
        // The visible ids are added in the posted block below and removed by dismiss.
        if (campaign.campaignId in InAppModule.getCache(sdkInstance).visibleCampaignIds) {
            sdkInstance.logger.log { "$tag show() : ${campaign.campaignId} is on screen already" }
            return false
        }
        // Without a current activity nothing is built and false is returned.
        val activity = CurrentActivityProvider.getActivity() ?: return false.also { sdkInstance.logger.log { "$tag show() : no activity to show ${campaign.campaignId} over" } }
        val metrics = activity.resources.displayMetrics
        // The view is sized to the full display in pixels, with the status bar height passed
        // separately and 0 as the last value.
        val meta = ViewCreationMeta(Dimensions(metrics.widthPixels, metrics.heightPixels), statusBarHeight(activity), 0)
        // buildInAppView runs on the calling thread. A null view returns false, and nothing is
        // posted.
        val view = InAppViewEngine(activity, sdkInstance, campaign, meta).buildInAppView()
            ?: return false.also { sdkInstance.logger.log(1) { "$tag show() : view of ${campaign.campaignId} not built" } }
        // The add and the cache updates run later on the main thread, so a true result means the
        // add was scheduled.
        ExecutorManager.getMainHandler().post {
            activity.findViewById<FrameLayout>(android.R.id.content)?.addView(view)
            InAppModule.getCache(sdkInstance).addVisibleCampaignId(campaign.campaignId)
            InAppGlobalCache.campaignList.add(VisibleCampaign(sdkInstance.instanceMeta.instanceId, campaign.campaignId))
            InAppModule.getCache(sdkInstance).inAppListener?.onShown(campaign.campaignId)
        }
        return true
    }

    private fun statusBarHeight(activity: Activity): Int {
        // Looks up the platform dimen by name; an id of 0 means it was not found, and the height
        // is then 0.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Takes the campaign's view off the screen.
     */
    fun dismiss(view: View?, campaignId: String) {
        // Runs on the main thread. A null view, or one with no ViewGroup parent, skips the
        // removal, but the campaign's records are still cleared and the listener is told.
        ExecutorManager.getMainHandler().post {
            (view?.parent as? ViewGroup)?.removeView(view)
            InAppModule.getCache(sdkInstance).removeVisibleCampaignId(campaignId)
            // The global list is shared across instances, so entries must match both the campaign
            // id and this instance's id.
            InAppGlobalCache.campaignList.removeAll { it.campaignId == campaignId && it.appId == sdkInstance.instanceMeta.instanceId }
            InAppModule.getCache(sdkInstance).inAppListener?.onDismiss(campaignId)
        }
    }

    /**
     * A nudge that cannot go on (its video failed) is taken off the screen.
     */
    fun dismissOnError(context: Context, meta: SelfHandledCampaignMeta, view: View) {
        sdkInstance.logger.log { "$tag dismissOnError() : dismissing ${meta.campaignId}" }
        // Only the meta's campaign id is used; context is not read.
        dismiss(view, meta.campaignId)
    }
}
