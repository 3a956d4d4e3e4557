/*
 * Connects InAppApiManager to InAppResponseParser. Each override calls one api manager method and
 * hands its NetworkResponse to one parser method, which produces the ApiResult. The api manager
 * returns error responses instead of throwing, so network failures reach callers as ValueHolder
 * results. Exceptions raised inside a parser method that it does not catch still propagate to the
 * caller.
 */
package inapp.network

import inapp.model.CampaignRequest
import inapp.model.InAppMetaRequest
import inapp.model.StatsRequest
import inapp.model.TestEventsRequest
import app.sdk.model.ApiResult
import app.sdk.model.SdkInstance

internal class InAppRepositoryImpl(
    private val sdkInstance: SdkInstance,
    private val apiManager: InAppApiManager
) : InAppRepository {

    /**
     * One parser per repository, built from the same instance so its logs go to the same logger.
     */
    private val parser = InAppResponseParser(sdkInstance)

    override fun getTestCampaign(request: CampaignRequest): ApiResult {
        return parser.campaignPayloadFromResponse(apiManager.fetchTestCampaign(request))
    }

    override fun getCampaignMeta(inAppMetaRequest: InAppMetaRequest): ApiResult {
        return parser.syncFromResponse(apiManager.fetchCampaignMeta(inAppMetaRequest))
    }

    override fun uploadTestEvents(request: TestEventsRequest): ApiResult {
        return parser.rawJsonFromResponse(apiManager.uploadTestInAppEvents(request))
    }

    override fun uploadStats(request: StatsRequest): ApiResult {
        return parser.testEventsFromResponse(apiManager.uploadStats(request))
    }

    override fun getCampaignPayload(request: CampaignRequest): ApiResult {
        return parser.campaignFromResponse(apiManager.fetchCampaignPayload(request))
    }
}
