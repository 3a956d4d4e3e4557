package interceptors

import network.Interceptor
import network.NetworkRequest
import network.NetworkResponse

/**
 * Sends the request once more when no answer came the first time.
 */
class RetryInterceptor : Interceptor {
    override fun intercept(request: NetworkRequest, proceed: (NetworkRequest) -> NetworkResponse): NetworkResponse {
        val response = proceed(request)
        // Retries once, and only on -100. A second -100 is returned as it stands.
        return if (response.statusCode() == -100) proceed(request) else response
    }
}
