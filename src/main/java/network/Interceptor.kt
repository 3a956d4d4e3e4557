package network

/**
 * Sees a request on its way out: it may change it, and must hand it on with [proceed].
 */
fun interface Interceptor {
    /**
     * Not calling proceed ends the chain. The response returned here is what the caller gets.
     */
    fun intercept(request: NetworkRequest, proceed: (NetworkRequest) -> NetworkResponse): NetworkResponse
}
