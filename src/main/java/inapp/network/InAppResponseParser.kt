/*
 * Converts in-app API NetworkResponse values into ApiResult values. SuccessResult wraps the parsed
 * value; ValueHolder holds nothing, a user-facing message, or a CampaignDataRequest with the
 * status code and payload. Where a message is needed, error responses are matched on status code,
 * and -100 and unlisted codes give the same no-connection text. Campaign bodies are dispatched on
 * inapp_type to native or HTML parsing. Meta sync bodies go through parseSyncMeta, which reads the
 * campaign list through campaignsFromResponse.
 */
package inapp.network

import app.model.HtmlCampaign
import app.model.InAppCampaign
import app.model.NativeCampaign
import app.sdk.model.ApiResult
import app.sdk.model.SdkInstance
import app.sdk.model.SuccessResult
import app.sdk.model.ValueHolder
import app.types.InAppType
import inapp.cache.CampaignParser
import inapp.model.CampaignDataRequest
import inapp.model.SyncMeta
import network.NetworkErrorResponse
import network.NetworkResponse
import network.NetworkSuccessResponse
import org.json.JSONObject
import utils.logJsonArray

/**
 * The [InAppResponseParser] is responsible for parsing the Network response to a format
 * understood by the application.
 */
internal class InAppResponseParser(
    private val sdkInstance: SdkInstance
) {

    /**
     * Parses the campaigns array of the meta sync response.
     */
    fun campaignsFromResponse(responseJson: JSONObject): List<InAppCampaign> {
        try {
            // A missing or empty campaigns array yields an empty list, not an error.
            if (!responseJson.has("campaigns")) {
                return emptyList()
            }
            val campaignsArray = responseJson.getJSONArray("campaigns")
            if (campaignsArray.length() == 0) {
                return emptyList()
            }
            logJsonArray(tag, campaignsArray)
            val parsedCampaigns: MutableList<InAppCampaign> = ArrayList()
            // One CampaignParser instance is reused for all entries.
            val parser = CampaignParser()
            for (i in 0 until campaignsArray.length()) {
                // Each entry has its own try, so a malformed campaign is logged and skipped. For
                // example, three entries with one bad one give a two-item list.
                try {
                    val campaignObject = campaignsArray.getJSONObject(i)
                    val campaign = parser.parseCampaign(campaignObject)
                    parsedCampaigns.add(campaign)
                } catch (throwable: Throwable) {
                    sdkInstance.logger.log(1, throwable) { "$tag campaignsFromResponse() : " }
                }
            }
            return parsedCampaigns
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag campaignsFromResponse() : " }
        }
        // Reached only if reading the array itself threw.
        return emptyList()
    }

    /**
     * Error responses become an empty ValueHolder without any status. Success bodies are parsed
     * into SyncMeta; a body that is not valid JSON, or that lacks min_delay_btw_inapps, throws out
     * of this method.
     */
    fun syncFromResponse(response: NetworkResponse): ApiResult {
        return when (response) {
            is NetworkErrorResponse -> ValueHolder()
            is NetworkSuccessResponse -> SuccessResult(parseSyncMeta(JSONObject(response.payload)))
        }
    }

    fun campaignPayloadFromResponse(response: NetworkResponse): ApiResult {
        return when (response) {
            is NetworkErrorResponse -> {
                // Status to message: -100 gives the no-connection text, 5xx the server-unreachable
                // text, 4xx the body's description, and any other code falls back to the
                // no-connection text.
                when (response.statusCode()) {
                    -100 -> ValueHolder(
                        "No Internet Connection.\n Please connect to internet and try again."
                    )

                    in 500..599 -> ValueHolder("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
                    in 400..499 -> {
                        // client errors carry a description in the response body
                        val responseJson = JSONObject(response.payload)
                        ValueHolder(responseJson.getString("description"))
                    }

                    else -> ValueHolder("No Internet Connection.\n Please connect to internet and try again.")
                }
            }

            is NetworkSuccessResponse -> {
                val responseJson = JSONObject(response.payload)
                // valueOf throws IllegalArgumentException for an inapp_type outside the enum, and
                // nothing in this method catches it.
                val inAppType = InAppType.valueOf(responseJson.getString("inapp_type"))
                val inAppCampaign: InAppCampaign = when (inAppType) {
                    InAppType.NATIVE -> parseNativeCampaign(responseJson)
                    InAppType.HTML -> parseHtmlCampaign(responseJson)
                }
                SuccessResult(inAppCampaign)
            }
        }
    }

    /**
     * Used for stats uploads, where only success or failure matters: success carries true and
     * errors an empty ValueHolder.
     */
    fun testEventsFromResponse(response: NetworkResponse): ApiResult {
        return when (response) {
            is NetworkSuccessResponse -> SuccessResult(true)
            is NetworkErrorResponse -> return ValueHolder()
        }
    }

    /**
     * Used for test event uploads. The messages match campaignPayloadFromResponse, except that 4xx
     * has no case here and falls to the no-connection text.
     */
    fun rawJsonFromResponse(response: NetworkResponse): ApiResult {
        return when (response) {
            is NetworkErrorResponse -> {
                when (response.statusCode()) {
                    -100 -> ValueHolder(
                        "No Internet Connection.\n Please connect to internet and try again."
                    )

                    in 500..599 -> ValueHolder("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
                    else -> ValueHolder("No Internet Connection.\n Please connect to internet and try again.")
                }
            }

            is NetworkSuccessResponse -> {
                val responseJson = JSONObject(response.payload)
                SuccessResult(responseJson)
            }
        }
    }

    /**
     * Live payload fetch: errors keep the status code and raw payload in a CampaignDataRequest,
     * with false as the third argument.
     */
    fun campaignFromResponse(response: NetworkResponse): ApiResult {
        return when (response) {
            is NetworkErrorResponse -> ValueHolder(
                CampaignDataRequest(
                    response.statusCode(),
                    response.payload, false
                )
            )

            is NetworkSuccessResponse -> {
                try {
                    val responseJson = JSONObject(response.payload)
                    val inAppType = InAppType.valueOf(responseJson.getString("inapp_type"))
                    val inAppCampaign: InAppCampaign = when (inAppType) {
                        InAppType.NATIVE -> parseNativeCampaign(responseJson)
                        InAppType.HTML -> parseHtmlCampaign(responseJson)
                    }
                    SuccessResult(inAppCampaign)
                } catch (t: Throwable) {
                    sdkInstance.logger.log(1, t) { "$tag campaignFromResponse() : " }
                    ValueHolder(
                        CampaignDataRequest(
                            200,
                            response.payload, true
                        )
                    )
                }
            }
        }
    }

    private fun parseHtmlCampaign(payloadJson: JSONObject): HtmlCampaign {
        return CampaignJsonParser().parse(payloadJson)
    }

    private fun parseNativeCampaign(payloadJson: JSONObject): NativeCampaign {
        val parser = CampaignJsonParser()
        val templateType = payloadJson.getString("template_type")
        // SELF_HANDLED selects the self-handled parser, and any other template_type goes to
        // parseNative. getString throws if template_type is absent.
        return if ("SELF_HANDLED" == templateType) {
            parser.parseSelfHandled(payloadJson)
        } else parser.parseNative(payloadJson)
    }

    private val tag = "InApp_8.4.0_Parser"

    /**
     * Creates [SyncMeta] from the JSONObject received from the network response.
     */
    fun parseSyncMeta(responseJson: JSONObject): SyncMeta {
        val inApps = campaignsFromResponse(responseJson)
        // sync_interval is optional and defaults to -1, while getLong makes min_delay_btw_inapps
        // required.
        val syncInterval = responseJson.optLong("sync_interval", -1)
        val minDelayBwInapp = responseJson.getLong("min_delay_btw_inapps")
        return SyncMeta(
            inApps = inApps,
            syncInterval = syncInterval,
            minimumDelayBetweenInApps = minDelayBwInapp
        )
    }
}
