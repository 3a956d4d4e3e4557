package utils

import android.net.Uri
import app.sdk.model.SdkInstance
import app.utils.BatchIdProvider
import authorization.AuthorizationHandler
import interceptors.RequestHeaderInterceptor
import interceptors.RetryInterceptor
import network.HttpMethod
import network.NetworkRequestBuilder

/**
 * A builder of URIs under the instance's base URL.
 */
fun SdkInstance.baseUriBuilder(): Uri.Builder = Uri.parse(initConfig.baseUrl).buildUpon()

fun getBaseBuilder(sdkInstance: SdkInstance): Uri.Builder = sdkInstance.baseUriBuilder()

/**
 * A request to an SDK route: it names the app and SDK version, carries the device's token when
 * the init config turns JWT on, and the batch id when asked.
 */
fun buildRequest(
    endpoint: Uri,
    requestType: HttpMethod,
    sdkInstance: SdkInstance,
    authorizationHandler: AuthorizationHandler,
    networkEncryptionKey: String?,
    appendBatchIDHeader: Boolean = false
): NetworkRequestBuilder {
    val builder = NetworkRequestBuilder(endpoint, requestType)
        .header("MOE-APPKEY", sdkInstance.instanceMeta.instanceId)
        .header("SDK-VER", SdkUtils.getSdkVersion().toString())
        .interceptor(RequestHeaderInterceptor())
        .interceptor(RetryInterceptor())
    if (sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
        authorizationHandler.getToken()?.let { builder.header("Authorization", "Bearer $it") }
    }
    if (appendBatchIDHeader) builder.header("MOE-BATCH-ID", BatchIdProvider.batchId)
    return builder
}
