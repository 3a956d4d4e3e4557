/*
 * Runs a request through its interceptor chain and then over HttpURLConnection, and maps the
 * outcome to a success or error response. map starts the chain at index 0. Each interceptor gets a
 * continuation that calls proceed with the next index, so it may change the request or answer
 * without going further. After the last interceptor, execute writes the headers and body, reads
 * the payload and logs the status.
 */
package network

import app.sdk.model.SdkInstance
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * Sends a request through its interceptors and maps what comes back: a 2xx answer is a
 * success, any other an error with its code, and no answer an error with -100.
 */
class NetworkResultMapper(private val request: NetworkRequest, private val sdkInstance: SdkInstance) {
    private val tag = "Core_NetworkResultMapper"

    fun map(): NetworkResponse = proceed(request, 0)

    private fun proceed(request: NetworkRequest, index: Int): NetworkResponse =
        if (index < request.interceptors.size) {
            // The lambda passes the possibly changed request on with index + 1; with no
            // interceptors, execute runs at once.
            request.interceptors[index].intercept(request) { proceed(it, index + 1) }
        } else {
            execute(request)
        }

    private fun execute(request: NetworkRequest): NetworkResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = request.method.name
            request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            val body = request.body
            // A GET never sends a body, even when one is set.
            if (body != null && request.method != HttpMethod.GET) {
                connection.doOutput = true
                // The header is set before outputStream is opened, because headers can no longer
                // change once output starts.
                if (request.isCompressed) connection.setRequestProperty("Content-Encoding", "gzip")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { out ->
                    if (request.isCompressed) GZIPOutputStream(out).use { it.write(bytes) } else out.write(bytes)
                }
            }
            val code = connection.responseCode
            // A non-2xx answer's body is on errorStream, which may be null, and then the payload
            // is "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val payload = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            sdkInstance.logger.log { "$tag execute() : ${request.method} ${request.uri.path} -> $code" }
            if (code in 200..299) NetworkSuccessResponse(payload) else NetworkErrorResponse(code, payload)
        } catch (exception: IOException) {
            sdkInstance.logger.log(1, exception) { "$tag execute() : ${request.uri.path}" }
            // -100 marks that no HTTP status was received, for example on a connect failure.
            NetworkErrorResponse(-100, "")
        } finally {
            // Without this flag the connection is left open.
            if (request.shouldCloseConnection) connection?.disconnect()
        }
    }
}
