package inapp.cache

import android.content.Context
import android.view.View
import app.sdk.model.SdkInstance
import inapp.visible.VisibleCampaign
import java.util.Collections
import utils.isTvPlatform

/**
 * Process-wide, shared by all SDK instances; entries carry appId so readers filter per instance.
 */
internal object InAppGlobalCache {
    val campaignList = Collections.synchronizedList(mutableListOf<VisibleCampaign>())
    var currentCampaign: VisibleCampaign? = null
    val campaignViews: MutableMap<String /* campaignId */, View> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Caches the view for the given campaign, only when running on a TV platform.
     *
     * @param sdkInstance The SDK instance used for logging.
     * @param context Context used to detect the platform type.
     * @param campaignId The unique identifier for the campaign.
     * @param view The view associated with the campaign that needs to be cached.
     */
    fun cacheVisibleCampaignView(sdkInstance: SdkInstance, context: Context, campaignId: String, view: View) {
        sdkInstance.logger.log(message = CacheViewRequiredLog)
        // Views are kept only on TV, where they are needed again later; on other platforms the
        // call just logs.
        if (!context.isTvPlatform()) {
            sdkInstance.logger.log(message = NonTvPlatformLog)
            return
        }
        campaignViews[campaignId] = view
    }

    /**
     * Returns campaigns of this instance's appId keyed by campaignId; entries in campaignList
     * overwrite currentCampaign when the id repeats.
     */
    fun getAllVisibleInAppForInstance(sdkInstance: SdkInstance): Map<String,VisibleCampaign> {
        sdkInstance.logger.log(message = GetVisibleInAppLog)
        val savedCampaigns = mutableMapOf<String, VisibleCampaign>()
        currentCampaign?.let { campaign ->
            if (campaign.appId == sdkInstance.instanceMeta.appId) savedCampaigns[campaign.campaignId] = campaign
        }
        // forEach on a synchronized list is not locked as a whole, so the list's own lock is held
        // for the iteration.
        synchronized(campaignList) {
            campaignList.forEach { campaign ->
                if (campaign.appId == sdkInstance.instanceMeta.appId) {
                    savedCampaigns[campaign.campaignId] = campaign
                }
            }
        }

        sdkInstance.logger.log {
            "InApp_8.4.0_InAppGlobalCache getAllVisibleInAppForInstance() : visible campaigns $savedCampaigns"
        }

        return savedCampaigns
    }

    /**
     * Fixed message objects avoid allocating a new lambda for each log call.
     */
    private object CacheViewRequiredLog : () -> String {
        override fun invoke(): String = "InApp_8.4.0_InAppGlobalCache cacheVisibleCampaignViewInRequired() : "
    }

    private object NonTvPlatformLog : () -> String {
        override fun invoke(): String ="InApp_8.4.0_InAppGlobalCache cacheVisibleCampaignViewInRequired() : platform type is not tv"
    }

    private object GetVisibleInAppLog : () -> String {
        override fun invoke(): String ="InApp_8.4.0_InAppGlobalCache getAllVisibleInAppForInstance() : "
    }
}
