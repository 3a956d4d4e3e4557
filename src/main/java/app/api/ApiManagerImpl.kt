/*
 * Exposes the ApiService operations by passing each call to ApiManager and turning the returned
 * NetworkResponse into a typed result. Because ApiManager converts exceptions into error
 * responses, the mapper receives a response even when a call fails.
 */
package app.api

import app.sdk.model.ApiResult
import parser.ResponseMapper
import requests.AuthorizeDeviceResponse
import requests.ConfigApiRequest
import requests.DeleteUserRequest
import requests.DeleteUserResponse
import requests.DeviceAddRequest
import requests.LogRequest
import requests.ReportAddRequest
import requests.ReportAddResponse

internal class ApiManagerImpl(private val apiManager: ApiManager) : ApiService {

    /**
     * One mapper is shared by every call of this instance.
     */
    private val responseMapper = ResponseMapper()

    override fun addReport(reportAddRequest: ReportAddRequest): ReportAddResponse = responseMapper.mapReportAdd(apiManager.reportAdd(reportAddRequest))

    /**
     * ApiManager.sendLog returns nothing, so no mapping is done.
     */
    override fun sendLog(logRequest: LogRequest) {
        apiManager.sendLog(logRequest)
    }

    override fun deleteUser(deleteUserRequest: DeleteUserRequest): DeleteUserResponse = responseMapper.mapDeleteUser(apiManager.deleteUser(deleteUserRequest))

    override fun authorizeDevice(): AuthorizeDeviceResponse = responseMapper.mapAuthorizeDevice(apiManager.authorizeDevice())

    override fun configApi(configApiRequest: ConfigApiRequest): ApiResult = responseMapper.mapConfigApi(apiManager.configApi(configApiRequest))

    override fun verifyToken(token: String): Boolean = responseMapper.mapVerifyToken(apiManager.verifyToken(token))

    override fun addDevice(deviceAddRequest: DeviceAddRequest): Boolean = responseMapper.mapDeviceAdd(apiManager.deviceAdd(deviceAddRequest))
}
