package network

import android.net.Uri
import org.json.JSONObject

/**
 * A request to the backend, as NetworkRequestBuilder makes it.
 */
class NetworkRequest(
    val uri: Uri,
    val method: HttpMethod,
    val headers: Map<String, String>,
    val body: JSONObject?,
    val interceptors: List<Interceptor>,
    val isCompressed: Boolean,
    val shouldCloseConnection: Boolean
)
