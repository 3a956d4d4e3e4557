package utils

import android.net.Uri
import android.util.Base64
import app.sdk.model.SdkInstance
import app.utils.BatchIdProvider
import authorization.AuthorizationHandler
import crypto.CryptoManager
import encryption.EncryptionAlgorithm
import interceptors.RequestHeaderInterceptor
import interceptors.RetryInterceptor
import network.HttpMethod
import network.NetworkRequest
import network.NetworkRequestBuilder
import org.json.JSONObject

/**
 * A builder of URIs under the instance's base URL.
 */
fun SdkInstance.baseUriBuilder(): Uri.Builder = Uri.parse(initConfig.baseUrl).buildUpon()

fun getBaseBuilder(sdkInstance: SdkInstance): Uri.Builder = sdkInstance.baseUriBuilder()

/**
 * A request to an SDK route: it names the app and SDK version, carries the device's token when
 * the init config turns JWT on, and the batch id when asked. With a network encryption key (Base64
 * of an AES-256 key), the body goes out encrypted with it, as "data", and marked so in a header.
 */
fun buildRequest(
    endpoint: Uri,
    requestType: HttpMethod,
    sdkInstance: SdkInstance,
    authorizationHandler: AuthorizationHandler,
    networkEncryptionKey: String?,
    appendBatchIDHeader: Boolean = false
): NetworkRequestBuilder {
    // Every request names the app and the SDK version, and goes through the header and retry
    // interceptors.
    val builder = NetworkRequestBuilder(endpoint, requestType)
        .header("MOE-APPKEY", sdkInstance.instanceMeta.instanceId)
        .header("SDK-VER", SdkUtils.getSdkVersion().toString())
        .interceptor(RequestHeaderInterceptor())
        .interceptor(RetryInterceptor())
    if (sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
        // With no token available, the request goes out without an Authorization header.
        authorizationHandler.getToken()?.let { builder.header("Authorization", "Bearer $it") }
    }
    if (appendBatchIDHeader) builder.header("MOE-BATCH-ID", BatchIdProvider.batchId)
    if (!networkEncryptionKey.isNullOrBlank()) {
        // An invalid Base64 key throws here, while the request is still being built.
        val key = Base64.decode(networkEncryptionKey, Base64.NO_WRAP)
        builder.header("MOE-PAYLOAD-ENC", "true").interceptor { request, proceed ->
            val body = request.body?.let {
                // A request without a body stays without one. Otherwise the whole body becomes one
                // encrypted string under "data".
                JSONObject().put("data", CryptoManager.encrypt(EncryptionAlgorithm.AES_256_GCM, key, it.toString()))
            }
            // Rebuilt with every other field kept, so only the body differs.
            proceed(NetworkRequest(request.uri, request.method, request.headers, body, request.interceptors, request.isCompressed, request.shouldCloseConnection))
        }
    }
    return builder
}
