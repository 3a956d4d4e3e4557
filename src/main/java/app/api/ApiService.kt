/*
 * Declares the core's backend calls as one internal interface: each takes a request model or a
 * bare token, and returns a typed response, a Boolean, or nothing.
 */
package app.api

import app.sdk.model.ApiResult
import requests.AuthorizeDeviceResponse
import requests.ConfigApiRequest
import requests.DeleteUserRequest
import requests.DeleteUserResponse
import requests.DeviceAddRequest
import requests.LogRequest
import requests.ReportAddRequest
import requests.ReportAddResponse

/**
 * The core's calls to the backend.
 */
internal interface ApiService {
    fun addReport(reportAddRequest: ReportAddRequest): ReportAddResponse

    fun sendLog(logRequest: LogRequest)

    fun deleteUser(deleteUserRequest: DeleteUserRequest): DeleteUserResponse

    fun authorizeDevice(): AuthorizeDeviceResponse

    /**
     * Answers with the generic ApiResult, which SuccessResult implements with its data.
     */
    fun configApi(configApiRequest: ConfigApiRequest): ApiResult

    fun verifyToken(token: String): Boolean

    fun addDevice(deviceAddRequest: DeviceAddRequest): Boolean
}
