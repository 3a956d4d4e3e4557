package app.inapp.view

import android.content.Context
import app.model.NativeCampaign
import app.model.ViewCreationMeta
import app.sdk.model.SdkInstance
import inapp.test.TestInAppEventHelper

/**
 * What every in-app view builder has: its context, and the reporting of a campaign it could
 * not build.
 */
internal abstract class BaseInAppView(
    private val context: Context,
    private val campaign: NativeCampaign,
    private val viewCreationMeta: ViewCreationMeta
) {
    fun getContext(): Context = context

    /**
     * Logs the error code and tracks it as the test session's delivery failure.
     */
    fun reportError(campaign: NativeCampaign, errorCode: String, sdkInstance: SdkInstance) {
        // Logged at level 1, the level SdkConfigLoader also uses for its failures.
        sdkInstance.logger.log(1) { "InApp_8.4.0_BaseInAppView reportError() : ${campaign.campaignId}, $errorCode" }
        // Tracked under the id of the campaign passed in; the error code goes through unchanged.
        TestInAppEventHelper.trackDeliveryFailure(sdkInstance, errorCode, campaign.campaignId)
    }
}
