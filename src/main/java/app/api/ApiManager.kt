/*
 * Builds and sends the SDK's HTTP calls. Each method appends a fixed route (sometimes with the app
 * id or a path) to the instance's base URI and builds a POST or GET request with a JSON body and
 * headers. NetworkResultMapper then maps it to a NetworkResponse. authorizeDevice and verifyToken
 * assemble requests directly with NetworkRequestBuilder and their own interceptors; the others go
 * through buildRequest with the shared authorizationHandler and the request's
 * networkDataEncryptionKey. Every method catches any Throwable and logs it, and all but sendLog
 * then return NetworkErrorResponse(-100, "").
 */
package app.api

import authorization.AuthorizationHandler
import interceptors.RequestHeaderInterceptor
import interceptors.RetryInterceptor
import logger.getSerializedEncodedData as serialize
import app.sdk.model.SdkInstance
import network.HttpMethod
import network.NetworkErrorResponse
import network.NetworkRequestBuilder
import network.NetworkResponse
import network.NetworkResultMapper
import network.NetworkSuccessResponse
import logger.model.LogData as LogField
import requests.ConfigApiRequest
import requests.DeleteUserRequest
import requests.DeviceAddRequest
import requests.LogRequest
import requests.ReportAddRequest
import utils.baseUriBuilder
import utils.buildRequest

/**
 * The SdkInstance supplies the base URI, the logger and the result mapping. authorizationHandler
 * reaches only the calls built through buildRequest.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val authorizationHandler: AuthorizationHandler
) {

    private val tag = "Core_ApiManager"

    /**
     * POSTs the instance id, wrapped by wrapAppPayload under "data" as app_key, to the
     * authenticate route. It skips buildRequest, so authorizationHandler is not passed, and it
     * attaches the header interceptor before the retry interceptor.
     */
    fun authorizeDevice(): NetworkResponse {
        try {
            val baseUrl = sdkInstance.baseUriBuilder()
                .appendEncodedPath(KEY_AUTHENTICATE)
                .build()

            return NetworkRequestBuilder(baseUrl, HttpMethod.POST)
                .body(PayloadBuilder().wrapAppPayload(sdkInstance.instanceMeta.instanceId))
                .header(
                    key = "MOENGAGE-AUTH-VERSION",
                    value = "v1"
                )
                .interceptor(RequestHeaderInterceptor())
                .interceptor(RetryInterceptor())
                .build().let { request ->
                    NetworkResultMapper(request, sdkInstance).map()
                }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag authorizeDevice() : " }
            return NetworkErrorResponse(-100, "")
        }
    }

    /**
     * Route is the config route followed by request.appId. buildRequest gets no sixth argument
     * here, while deviceAdd and sendLog pass true.
     */
    fun configApi(request: ConfigApiRequest): NetworkResponse {
        try {
            val baseUrl = sdkInstance.baseUriBuilder()
                .appendEncodedPath(CONFIG_API_ROUTE)
                .appendEncodedPath(request.appId)

            val payload = PayloadBuilder().configPayload(request)
            val finalUrl = baseUrl.build()
            val apiRequest = buildRequest(finalUrl, HttpMethod.POST, sdkInstance, authorizationHandler, request.networkDataEncryptionKey)
                .body(payload)
                .build()
            return NetworkResultMapper(apiRequest, sdkInstance).map()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag configApi() : " }
            return NetworkErrorResponse(-100, "")
        }
    }

    /**
     * Appends appId with appendPath, not the appendEncodedPath used in configApi. It also sends
     * request.requestId as the MOE-REQUEST-ID header.
     */
    fun deviceAdd(request: DeviceAddRequest): NetworkResponse {
        try {
            val baseUrl = sdkInstance.baseUriBuilder()
                .appendEncodedPath(KEY_V2_SDK_DEVICE)
                .appendPath(request.appId)

            val payload = PayloadBuilder().deviceAddPayload(request)
            val finalUrl = baseUrl.build()
            val encryptedRequest =
                buildRequest(finalUrl, HttpMethod.POST, sdkInstance, authorizationHandler, request.networkDataEncryptionKey, true)
                    .body(payload)
                    .header("MOE-REQUEST-ID", request.requestId)
                    .build()
            return NetworkResultMapper(encryptedRequest, sdkInstance).map()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag deviceAdd() : " }
            return NetworkErrorResponse(-100, "")
        }
    }

    /**
     * Integration reports use a route without the app id; the others use the v2 report route plus
     * appId, e.g. appId "X" gives a path ending in v2/sdk/report/X.
     */
    fun reportAdd(reportAddRequest: ReportAddRequest): NetworkResponse {
        return try {
            // apply discards what appendEncodedPath returns, so the segments reach finalUrl only
            // through the builder's own state.
            val baseUrl = sdkInstance.baseUriBuilder().apply {
                if (reportAddRequest.isIntegration()) {
                    appendEncodedPath(KEY_INTEGRATION_REPORT_ADD_ROUTE)
                } else {
                    appendEncodedPath(KEY_V2_SDK_REPORT_ROUTE)
                        .appendEncodedPath(reportAddRequest.appId)
                }
            }
            // requestId is sent below as the MOE-REQUEST-ID header, so the same key is dropped
            // from the body. put replaces any existing query_params with meta.queryParams.
            val payload = reportAddRequest.meta.toJson().apply {
                remove("MOE-REQUEST-ID")
                put("query_params", reportAddRequest.meta.queryParams)
            }

            val finalUrl = baseUrl.build()
            // The sixth argument comes from requestConfig.shouldEncrypt, and closeConnection
            // follows shouldCloseConnectionAfterRequest.
            val request = buildRequest(
                finalUrl,
                HttpMethod.POST,
                sdkInstance,
                authorizationHandler,
                reportAddRequest.networkDataEncryptionKey,
                reportAddRequest.requestConfig.shouldEncrypt
            )
                .header("MOE-REQUEST-ID", reportAddRequest.requestId)
                .body(payload)
                .closeConnection(reportAddRequest.shouldCloseConnectionAfterRequest)
                .build()

            // The mapped response is returned unchanged. also only logs it, with success and error
            // responses serialized under different keys and any other subtype left unlogged.
            return NetworkResultMapper(request, sdkInstance).map().also {
                if (it is NetworkSuccessResponse) {
                    sdkInstance.logger.log(logData = {
                        listOf(LogField(L_KEY_RESPONSE_SUCCESS, serialize(NetworkSuccessResponse.serializer(), it)))
                    }) { "$tag reportAdd(): " }
                } else if (it is NetworkErrorResponse) {
                    sdkInstance.logger.log(logData = {
                        listOf(LogField(L_KEY_RESPONSE_FAILURE, serialize(NetworkErrorResponse.serializer(), it)))
                    }) { "$tag reportAdd(): " }
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag reportAdd() : " }
            NetworkErrorResponse(-100, "")
        }
    }

    /**
     * The route is the logging route plus logRequest.path, and the body is compressed. The mapped
     * response is discarded, so the caller never learns the outcome.
     */
    fun sendLog(logRequest: LogRequest) {
        try {
            val baseUrl = sdkInstance.baseUriBuilder()
                .appendEncodedPath(KEY_SDK_LOGGING_ROUTE)
                .appendEncodedPath(logRequest.path)
            val finalUrl = baseUrl.build()
            val apiRequest =
                buildRequest(finalUrl, HttpMethod.POST, sdkInstance, authorizationHandler, logRequest.networkDataEncryptionKey, true)
                    .compressed()
                    .body(PayloadBuilder().logRequestPayload(sdkInstance, logRequest))
                    .build()

            NetworkResultMapper(apiRequest, sdkInstance).map()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag sendLog() : " }
        }
    }

    /**
     * Fixed route with no app id. The request id is read from meta.requestId, unlike reportAdd and
     * deviceAdd.
     */
    fun deleteUser(deleteUserRequest: DeleteUserRequest): NetworkResponse {
        return try {
            val finalUrl = sdkInstance.baseUriBuilder()
                .appendEncodedPath(KEY_V1_SDK_CUSTOMER_DELETE_ROUTE)
                .build()
            val apiRequest = buildRequest(finalUrl, HttpMethod.POST, sdkInstance, authorizationHandler, deleteUserRequest.networkDataEncryptionKey)
                .header("MOE-REQUEST-ID", deleteUserRequest.meta.requestId)
                .body(PayloadBuilder().deleteUserPayload(deleteUserRequest))
                .build()
            NetworkResultMapper(apiRequest, sdkInstance).map()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag deleteUser() : " }
            NetworkErrorResponse(-100, "")
        }
    }

    /**
     * A bodyless GET that carries the token in the Authorization header, e.g. token "abc" gives
     * "Bearer abc". Like authorizeDevice, it bypasses buildRequest.
     */
    fun verifyToken(token: String): NetworkResponse {
        try {
            val baseUrl = sdkInstance.baseUriBuilder()
                .appendEncodedPath(KEY_VERIFY_AUTHENTICATION)
                .build()

            return NetworkRequestBuilder(baseUrl, HttpMethod.GET)
                .header(KEY_AUTHORIZATION, "Bearer $token")
                .header(
                    key = "MOENGAGE-AUTH-VERSION",
                    value = "v1"
                )
                .interceptor(RequestHeaderInterceptor())
                .interceptor(RetryInterceptor())
                .build().let { request ->
                    NetworkResultMapper(request, sdkInstance).map()
                }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag deviceAdd() : " }
            return NetworkErrorResponse(-100, "")
        }
    }

    /**
     * Makes apis route and request builder constants
     */
    private companion object {
        const val KEY_INTEGRATION_REPORT_ADD_ROUTE = "integration/send_report_add_call"
        const val KEY_AUTHENTICATE = "gatekeepersdk/v1/authenticate"
        const val KEY_VERIFY_AUTHENTICATION = "gatekeepersdk/v1/verify"
        const val KEY_V2_SDK_DEVICE = "v2/sdk/device"
        const val KEY_V2_SDK_REPORT_ROUTE = "v2/sdk/report"
        const val KEY_SDK_LOGGING_ROUTE = "v1/sdk_logging/android"
        const val KEY_V1_SDK_CUSTOMER_DELETE_ROUTE = "v1/sdk/customer/delete"
        /**
         * The only route ending in a slash; configApi appends the app id after it.
         */
        const val CONFIG_API_ROUTE = "v3/sdkconfig/android/"
        /**
         * Log field keys used only by reportAdd.
         */
        const val L_KEY_RESPONSE_SUCCESS = "ResponseSuccess"
        const val L_KEY_RESPONSE_FAILURE = "ResponseFailure"
        const val KEY_AUTHORIZATION = "Authorization"
    }
}
