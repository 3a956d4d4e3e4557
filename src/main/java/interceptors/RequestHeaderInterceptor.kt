/*
 * Adds a JSON Content-Type header to a copy of the request and hands the copy on.
 */
package interceptors

import network.Interceptor
import network.NetworkRequest
import network.NetworkResponse

/**
 * Marks the request's body as JSON.
 */
class RequestHeaderInterceptor : Interceptor {
    /**
     * Map plus pair builds a new map, and it replaces any Content-Type already present. The
     * request passed in is left unchanged.
     */
    override fun intercept(request: NetworkRequest, proceed: (NetworkRequest) -> NetworkResponse): NetworkResponse =
        proceed(
            NetworkRequest(
                request.uri, request.method, request.headers + ("Content-Type" to "application/json"),
                request.body, request.interceptors, request.isCompressed, request.shouldCloseConnection
            )
        )
}
