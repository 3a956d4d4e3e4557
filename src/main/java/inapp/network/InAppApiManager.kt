/*
 * Builds and sends the in-app module's HTTP requests: live and test campaign payload fetches, the
 * campaign meta sync, test event uploads and campaign stats uploads. Each method starts from the
 * instance's base URI builder and appends a path under v3/campaigns/inapp/ plus query parameters.
 * Most methods also add device and OS type through the two private helpers. The request is then
 * built with buildRequest, using the authorization handler and the request's own encryption key,
 * and mapped to a NetworkResponse by NetworkResultMapper. In every public method any Throwable is
 * logged and turned into NetworkErrorResponse(-100, ""), so callers such as InAppRepositoryImpl
 * always get a response object instead of an exception.
 */
package inapp.network

import android.net.Uri
import app.sdk.model.DeviceType
import app.sdk.model.SdkInstance
import authorization.AuthorizationHandler
import core.stats.defaultInterceptors
import inapp.model.CampaignRequest
import inapp.model.InAppMetaRequest
import inapp.model.StatsRequest
import inapp.model.TestEventsRequest
import inapp.triggered.JsonUtils
import network.HttpMethod
import network.NetworkErrorResponse
import network.NetworkResponse
import network.NetworkResultMapper
import org.json.JSONArray
import org.json.JSONObject
import request.RequestMeta
import utils.JsonBuilder
import utils.buildRequest
import utils.getBaseBuilder

/**
 * The [InAppApiManager] is responsible for preparing the network request for InApp Module
 */
internal class InAppApiManager(
    private val sdkInstance: SdkInstance,
    private val authorizationHandler: AuthorizationHandler
) {

    /**
     * Log prefix used by every log call in this class.
     */
    private val tag = "InApp_8.4.0_ApiManager"

    /**
     * Fetches campaign payload for the specific device and login combination.
     */
    fun fetchCampaignPayload(campaignRequest: CampaignRequest): NetworkResponse {
        // The try is an expression: its value is the mapped response on success, or the error
        // response from the catch.
        return try {
            // Live payload path ends with the campaign id. The fixed query parameters are appended
            // first, and device_type and moe_os_type follow only when the helpers below add them.
            val baseBuilder = getBaseBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("live")
                .appendEncodedPath(campaignRequest.campaignId())
                .appendQueryParameter("unique_id", campaignRequest.uniqueId)
                .appendQueryParameter("sdk_ver", campaignRequest.sdkVersion.toString())
                .appendQueryParameter("os", campaignRequest.deviceOs.osName())
                .appendQueryParameter("inapp_ver", "8.4.0")
            appendDeviceTypeIfRequired(baseBuilder, campaignRequest.deviceType())
            appendOSTypeIfRequired(baseBuilder, campaignRequest)
            val requestBody = JsonBuilder()
            // The event block is only sent when the request carries an event; its name, time and
            // attributes are copied from that event.
            if (campaignRequest.event() != null) {
                requestBody.putJsonObject(
                    "event", JsonBuilder()
                        .putString("name", campaignRequest.event().eventName)
                        .putString("time", campaignRequest.event().timeStamp)
                        .putJsonObject("attributes", campaignRequest.event().attributes)
                        .build()
                )
            }
            // query_params is put in the body unconditionally, even when every optional block
            // around it is skipped.
            requestBody.putJsonObject("query_params", campaignRequest.queryParams.build())
            // Null or blank screen names are left out instead of being sent as empty strings.
            if (!campaignRequest.screenName().isNullOrBlank()) {
                requestBody.putString("screen_name", campaignRequest.screenName())
            }
            // Comparing with true makes a null list count as absent, so contexts is only added
            // when at least one entry exists; the elvis fallback in the loop only satisfies the
            // nullable return type.
            if (campaignRequest.contexts()?.isNotEmpty() == true) {
                val jsonArray = JSONArray()
                for (context in campaignRequest.contexts() ?: listOf()) {
                    jsonArray.put(context)
                }
                requestBody.putJsonArray("contexts", jsonArray)
            }
            // campaign_context is serialized with its own toJson().
            if (campaignRequest.campaignContext() != null) {
                requestBody.putJsonObject("campaign_context", campaignRequest.campaignContext().toJson())
            }

            // Sent as POST with the assembled JSON body; the request's encryption key is passed
            // through to buildRequest.
            val networkRequest = buildRequest(
                endpoint = baseBuilder.build(),
                requestType = HttpMethod.POST,
                sdkInstance = sdkInstance,
                authorizationHandler = authorizationHandler,
                networkEncryptionKey = campaignRequest.networkDataEncryptionKey
            ).setBody(requestBody.build()).build()
            // NetworkResultMapper turns the executed request into a NetworkResponse, which becomes
            // the value of the try.
            NetworkResultMapper(networkRequest, sdkInstance).map()
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                1, t
            ) { "$tag fetchCampaignPayload() : " }
            // Status -100 with an empty payload marks a failure thrown on this side;
            // InAppResponseParser maps -100 to its no-connection message.
            return NetworkErrorResponse(-100, "")
        }
    }

    /**
     * Fetches a test campaign by id: the same query parameters as the live fetch, but under the
     * test path and as a GET with no body.
     */
    fun fetchTestCampaign(campaignRequest: CampaignRequest): NetworkResponse {
        return try {
            val baseBuilder = getBaseBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("test")
                .appendEncodedPath(campaignRequest.campaignId())
                .appendQueryParameter("sdk_ver", campaignRequest.sdkVersion.toString())
                .appendQueryParameter("os", campaignRequest.deviceOs.osName())
                .appendQueryParameter("unique_id", campaignRequest.uniqueId)
                .appendQueryParameter("inapp_ver", "8.4.0")
            appendDeviceTypeIfRequired(baseBuilder, campaignRequest.deviceType())
            appendOSTypeIfRequired(baseBuilder, campaignRequest)
            val networkRequest = buildRequest(
                baseBuilder.build(), HttpMethod.GET, sdkInstance,
                authorizationHandler,
                networkEncryptionKey = campaignRequest.networkDataEncryptionKey
            )
            return NetworkResultMapper(networkRequest.build(), sdkInstance).map()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag fetchTestCampaign() : " }
            return NetworkErrorResponse(-100, "")
        }
    }

    /**
     * Meta sync for this unique_id and device. Unlike the payload fetch, it sends
     * push_opt_in_status and takes inapp_ver from requestMeta.appVersion() instead of a fixed
     * string.
     */
    fun fetchCampaignMeta(requestMeta: InAppMetaRequest): NetworkResponse {
        try {
            val baseBuilder = getBaseBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("live")
                .appendQueryParameter("unique_id", requestMeta.uniqueId)
                .appendQueryParameter("sdk_ver", requestMeta.sdkVersion.toString())
                .appendQueryParameter("os", requestMeta.deviceOs.osName())
                .appendQueryParameter("inapp_ver", requestMeta.appVersion())
                .appendQueryParameter("push_opt_in_status", requestMeta.pushOptInStatus().toString())
            appendDeviceTypeIfRequired(baseBuilder, requestMeta.deviceType())
            appendOSTypeIfRequired(baseBuilder, requestMeta)
            val requestBody = JSONObject()
            requestBody.put("query_params", requestMeta.queryParams.build())
            // test_data is only attached when present, serialized through JsonUtils.
            if (requestMeta.testData() != null) {
                requestBody.put("test_data", JsonUtils.toJson(requestMeta.testData()))
            }
            val networkRequest = buildRequest(
                baseBuilder.build(), HttpMethod.POST, sdkInstance,
                authorizationHandler,
                networkEncryptionKey = requestMeta.networkDataEncryptionKey
            ).setBody(requestBody).build()
            return NetworkResultMapper(networkRequest, sdkInstance).map()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag fetchCampaignMeta() : " }
        }
        // Reached only when the try threw, because the try returns directly on success.
        return NetworkErrorResponse(-100, "")
    }

    /**
     * Uploads test events for a device
     */
    fun uploadTestInAppEvents(request: TestEventsRequest): NetworkResponse {
        // Test event upload has no device or OS type parameters; the path alone is test/events.
        try {
            sdkInstance.logger.log { "$tag uploadTestInAppEvents(): Uploading Test InApp Events" }
            val baseBuilder = getBaseBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("test/events")
            // The body starts from the object returned by eventsJson(), and query_params and meta
            // are added into that same object.
            val requestBody = request.eventsJson()
            requestBody.put("query_params", request.queryParams())
            requestBody.put("meta", request.meta())
            // Besides the usual request setup, this adds the default interceptors and the
            // MOE-INAPP-BATCH-ID header taken from the request's batch id.
            val networkRequest = buildRequest(
                baseBuilder.build(), HttpMethod.POST, sdkInstance, authorizationHandler,
                networkEncryptionKey = request.networkDataEncryptionKey
            ).setBody(requestBody)
                .addInterceptors(defaultInterceptors())
                .addHeader("MOE-INAPP-BATCH-ID", request.batchId())
            return NetworkResultMapper(networkRequest.build(), sdkInstance).map()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag uploadTestInAppEvents() : " }
        }
        // Reached only after a caught Throwable; success returns inside the try.
        return NetworkErrorResponse(-100, "")
    }

    /**
     * Uploads the stats for shown campaigns
     */
    fun uploadStats(request: StatsRequest): NetworkResponse {
        return try {
            // Logs the full stats JSON before the request is built.
            sdkInstance.logger.log { "$tag uploadStats() : ${request.stats().toJson()}" }
            // Stats upload adds moe_os_type when available but never calls the device_type helper.
            val baseBuilder = getBaseBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("live/stats")
                .appendQueryParameter("sdk_ver", request.sdkVersion.toString())
                .appendQueryParameter("os", request.deviceOs.osName())
                .appendQueryParameter("unique_id", request.uniqueId)
                .appendQueryParameter("inapp_ver", request.appVersion())
            appendOSTypeIfRequired(baseBuilder, request)
            val requestBody = JSONObject()
            requestBody.put("stats", request.stats().toJson())
            requestBody.put("query_params", request.queryParams.build())
            // appendBatchIDHeader is set here, and the batch id of the stats is also added
            // explicitly as MOE-INAPP-BATCH-ID.
            val networkRequest = buildRequest(
                baseBuilder.build(), HttpMethod.POST, sdkInstance, authorizationHandler,
                networkEncryptionKey = request.networkDataEncryptionKey,
                appendBatchIDHeader = true
            )
                .setBody(requestBody)
                .addHeader("MOE-INAPP-BATCH-ID", request.stats().batchId())
            NetworkResultMapper(networkRequest.build(), sdkInstance).map()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag uploadStats() : " }
            // In this method the catch branch is the value of the try expression, so no separate
            // return follows.
            NetworkErrorResponse(-100, "")
        }
    }

    /**
     * Adds device_type for every device type except TV. A TV request carries no device_type
     * parameter, while any other type sends its toString() value.
     */
    private fun appendDeviceTypeIfRequired(builder: Uri.Builder, deviceType: DeviceType) {
        if (deviceType != DeviceType.TV) {
            sdkInstance.logger.log {
                "$tag appendDeviceTypeIfRequired(): Appending Device Type - " +
                        "$deviceType to the request"
            }
            builder.appendQueryParameter("device_type", deviceType.toString())
        }
    }

    private fun appendOSTypeIfRequired(builder: Uri.Builder, requestMeta: RequestMeta) {
        // The elvis returns early, so moe_os_type is omitted entirely when the OS reports no type.
        val osType = requestMeta.deviceOs.osType() ?: return

        sdkInstance.logger.log {
            "$tag appendOSTypeIfRequired(): Appending OS Type - " +
                    "$osType to the request"
        }

        builder.appendQueryParameter("moe_os_type", requestMeta.deviceOs.osType())
    }
}
