package network

import kotlinx.serialization.Serializable

/**
 * The backend's answer: a success with its body, or an error with its status code (-100 when no
 * answer came) and body.
 */
@Serializable
sealed class NetworkResponse {
    abstract fun statusCode(): Int
}

@Serializable
class NetworkSuccessResponse(val payload: String) : NetworkResponse() {
    /**
     * Every success reports 200, so a status check cannot tell successes apart.
     */
    override fun statusCode() = 200
}

@Serializable
class NetworkErrorResponse(val code: Int, val payload: String) : NetworkResponse() {
    override fun statusCode() = code
}
