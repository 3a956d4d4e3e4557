/*
 * Builds a NetworkRequest step by step, and each setter returns the builder for chaining. build
 * passes its own header map and interceptor list, not copies, so later calls on the builder also
 * change requests already built.
 */
package network

import android.net.Uri
import org.json.JSONObject

class NetworkRequestBuilder(private val uri: Uri, private val method: HttpMethod) {
    private val headers = LinkedHashMap<String, String>()
    private var body: JSONObject? = null
    private val interceptors = mutableListOf<Interceptor>()
    private var isCompressed = false
    private var shouldCloseConnection = false

    fun body(body: JSONObject) = apply { this.body = body }

    /**
     * This is the same as body.
     */
    fun setBody(body: JSONObject) = body(body)

    /**
     * Setting a key again replaces its value and keeps the key's first position.
     */
    fun header(key: String, value: String) = apply { headers[key] = value }

    fun addHeader(key: String, value: String) = header(key, value)

    /**
     * Interceptors are kept in the order they were added.
     */
    fun interceptor(interceptor: Interceptor) = apply { interceptors.add(interceptor) }

    fun addInterceptors(interceptors: List<Interceptor>) = apply { this.interceptors.addAll(interceptors) }

    /**
     * The body is sent gzip-compressed.
     */
    fun compressed() = apply { isCompressed = true }

    /**
     * The default, when this is never called, is false.
     */
    fun closeConnection(shouldClose: Boolean) = apply { shouldCloseConnection = shouldClose }

    fun build() = NetworkRequest(uri, method, headers, body, interceptors, isCompressed, shouldCloseConnection)
}
