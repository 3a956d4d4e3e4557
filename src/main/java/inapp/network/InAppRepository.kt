/*
 * Lists the in-app module's backend calls. Each returns an ApiResult, and the callers in
 * CampaignRepository and TriggerStatsRepository treat anything other than SuccessResult as a
 * failure.
 */
package inapp.network

import app.sdk.model.ApiResult
import inapp.model.CampaignRequest
import inapp.model.InAppMetaRequest
import inapp.model.StatsRequest
import inapp.model.TestEventsRequest

/**
 * The in-app module's calls to the backend.
 */
internal interface InAppRepository {
    fun getTestCampaign(request: CampaignRequest): ApiResult

    fun getCampaignMeta(inAppMetaRequest: InAppMetaRequest): ApiResult

    fun uploadTestEvents(request: TestEventsRequest): ApiResult

    fun uploadStats(request: StatsRequest): ApiResult

    fun getCampaignPayload(request: CampaignRequest): ApiResult
}
