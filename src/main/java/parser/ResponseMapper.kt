/*
 * Turns a NetworkResponse into each API's result. Most mappers only check whether it is a
 * NetworkSuccessResponse; the authorize and config mappers also read the JSON payload's "data"
 * object.
 */
package parser

import app.sdk.model.ApiResult
import app.sdk.model.SuccessResult
import app.sdk.model.ValueHolder
import network.NetworkResponse
import network.NetworkSuccessResponse
import org.json.JSONObject
import requests.AuthorizeDeviceResponse
import requests.DeleteUserResponse
import requests.ReportAddResponse

/**
 * Maps the backend's answers to the results the core uses.
 */
class ResponseMapper {
    fun mapReportAdd(response: NetworkResponse) = ReportAddResponse(response is NetworkSuccessResponse)

    fun mapDeleteUser(response: NetworkResponse) = DeleteUserResponse(response is NetworkSuccessResponse)

    fun mapAuthorizeDevice(response: NetworkResponse): AuthorizeDeviceResponse {
        if (response !is NetworkSuccessResponse) return AuthorizeDeviceResponse(false, null)
        // A missing "data" object gives a null token, and a missing "token" gives "".
        val token = JSONObject(response.payload).optJSONObject("data")?.optString("token")
        // Success needs a non-blank token, so {"data":{"token":""}} still fails.
        return AuthorizeDeviceResponse(!token.isNullOrBlank(), token)
    }

    /**
     * The config's JSON (the answer's "data") as text, or an empty ValueHolder on an error.
     */
    fun mapConfigApi(response: NetworkResponse): ApiResult =
        if (response is NetworkSuccessResponse) {
            // A success without "data" gives "{}"; a payload that is not JSON makes JSONObject
            // throw.
            SuccessResult(JSONObject(response.payload).optJSONObject("data")?.toString() ?: "{}")
        } else {
            ValueHolder()
        }

    fun mapVerifyToken(response: NetworkResponse) = response is NetworkSuccessResponse

    fun mapDeviceAdd(response: NetworkResponse) = response is NetworkSuccessResponse
}
