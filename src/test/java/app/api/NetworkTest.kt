/*
 * Robolectric tests that drive ApiManagerImpl and ApiManager against a local StubServer. They
 * check each API call's body and headers as the server received them, and the failure results when
 * there is no server or the server returns 503. They also check that JWT and payload encryption
 * settings in the init config shape batched report requests. Sdk.restart(server) starts a fresh
 * instance pointed at that server.
 */
package app.api

import app.sdk.model.IntegrationMeta
import app.sdk.model.SuccessResult
import app.sdk.model.ValueHolder
import compliance.CoreInternalHelper
import compliance.SdkComponentCache
import config2.NetworkAuthorizationConfig
import config2.NetworkDataSecurityConfig
import config2.NetworkRequestConfig
import events.Properties
import logger.model.LogData
import logger.model.LogMessage
import logger.model.LogRecord
import meta.RequestMeta
import model.DevicePreferences
import network.NetworkErrorResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import requests.ConfigApiRequest
import requests.DeleteUserRequest
import requests.DeviceAddRequest
import requests.LogRequest
import requests.QueryParams
import requests.ReportAddRequest
import sdk.init.InitConfig
import stub.StubServer
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /**
     * JUnit makes a new test object for each test method, so each test gets its own server, which
     * stopServer shuts down afterwards.
     */
    private val server = StubServer().start()

    @After
    fun stopServer() = server.stop()

    /**
     * This is a getter, so each request gets its own new JSONObject and no mutable object is
     * shared between requests.
     */
    private val queryParams get() = JSONObject().put("app_id", Sdk.APP_ID)

    /**
     * Restarts the SDK against the stub and wraps ApiManager in ApiManagerImpl, the layer whose
     * results these tests check.
     */
    private fun api(): ApiManagerImpl {
        val instance = Sdk.restart(server)!!
        return ApiManagerImpl(ApiManager(instance, SdkComponentCache.getDeviceController(Sdk.app, instance)))
    }

    /**
     * The batch meta carries MOE-REQUEST-ID inside its JSON; the check further down expects that
     * key to be missing from the body the server received.
     */
    private fun reportAdd(api: ApiManagerImpl) = api.addReport(
        ReportAddRequest(
            Sdk.APP_ID, null, "request-1",
            ReportAddRequest.Meta(JSONObject().put("viewsInfo", "[]").put("MOE-REQUEST-ID", "request-1"), queryParams),
            ReportAddRequest.RequestConfig(false), shouldCloseConnectionAfterRequest = true, isIntegration = false
        )
    )

    @Test
    fun eachRequestReachesTheServerWithItsPayload() {
        val api = api()
        val authorization = api.authorizeDevice()
        // authorizeDevice sends the app id as data.app_key.
        assertEquals(Sdk.APP_ID, server.received("authenticate").last().body!!.getJSONObject("data").getString("app_key"))
        // The token the server issued verifies, and a made-up one does not.
        assertTrue(api.verifyToken(authorization.token!!))
        assertFalse(api.verifyToken("not-a-token"))

        // The config is set on the server first; the success result carries it as a raw JSON
        // string.
        server.setConfig(Sdk.APP_ID, JSONObject().put("log_level", "debug"))
        val config = api.configApi(
            ConfigApiRequest(Sdk.APP_ID, null, ConfigApiRequest.Meta(QueryParams(queryParams)), listOf(IntegrationMeta("flutter", "2.0")))
        ) as SuccessResult
        assertEquals("debug", JSONObject(config.data as String).getString("log_level"))
        val configBody = server.received("config").last().body!!
        assertEquals(Sdk.APP_ID, configBody.getJSONObject("query_params").getString("app_id"))
        // The integrations passed in arrive as a list of type and version objects under
        // meta.integrations.
        assertEquals("flutter", configBody.getJSONObject("meta").getJSONArray("integrations").getJSONObject(0).getString("type"))

        assertTrue(
            api.addDevice(
                DeviceAddRequest(
                    Sdk.APP_ID, null, "request-0", DeviceAddRequest.Meta(
                        JSONObject().put("model", "x"), RequestMeta("batch", "now", DevicePreferences(true), emptyList()), queryParams
                    )
                )
            )
        )
        val device = server.received("device").last()
        assertEquals("x", device.body!!.getString("model"))
        // DevicePreferences built with true is expected to arrive as e_t_p false.
        assertFalse(device.body!!.getJSONObject("meta").getJSONObject("dev_pref").getBoolean("e_t_p"))
        // The request id travels as a header rather than in the body.
        assertEquals("request-0", device.headers["Moe-request-id"])

        assertTrue(reportAdd(api).isSuccess)
        val report = server.received("report").last()
        assertFalse(report.body!!.has("MOE-REQUEST-ID"))
        assertEquals(Sdk.APP_ID, report.body!!.getJSONObject("query_params").getString("app_id"))

        api.sendLog(
            LogRequest(
                Sdk.APP_ID, null, QueryParams(queryParams),
                listOf(LogRecord("error", "now", LogMessage("boom", listOf(LogData("state", "{\"a\":1}")), "trace")))
            )
        )
        // Each log record arrives under logs with log_type and lake_fields. The LogData value
        // string {"a":1} is expected back as a parsed object, so object_data[0].state.a is 1.
        val log = server.received("log").last().body!!.getJSONArray("logs").getJSONObject(0)
        assertEquals("error", log.getString("log_type"))
        val fields = log.getJSONObject("lake_fields")
        assertEquals("boom", fields.getString("msg"))
        assertEquals(1, fields.getJSONArray("object_data").getJSONObject(0).getJSONObject("state").getInt("a"))

        assertTrue(api.deleteUser(DeleteUserRequest(null, DeleteUserRequest.Meta("request-2", "user-1", queryParams))).isSuccess)
        assertEquals("user-1", server.received("delete").last().body!!.getString("identity_value"))
    }

    @Test
    fun withoutAServerOrOnAServerErrorTheCallFails() {
        // Restarting with no server makes every call fail to connect.
        val down = Sdk.restart(null)!!
        val response = ApiManager(down, SdkComponentCache.getDeviceController(Sdk.app, down)).reportAdd(
            ReportAddRequest(
                Sdk.APP_ID, null, "r", ReportAddRequest.Meta(JSONObject(), queryParams),
                ReportAddRequest.RequestConfig(false), shouldCloseConnectionAfterRequest = false, isIntegration = false
            )
        )
        // Called directly, ApiManager returns a NetworkErrorResponse, here with status -100.
        assertEquals(-100, (response as NetworkErrorResponse).statusCode())

        val api = api()
        // The 503 is reset in finally so it cannot leak into later calls on this server. On
        // failure, configApi gives a ValueHolder instead of a SuccessResult.
        server.failWithStatus = 503
        try {
            assertFalse(reportAdd(api).isSuccess)
            assertTrue(api.configApi(ConfigApiRequest(Sdk.APP_ID, null, ConfigApiRequest.Meta(QueryParams(queryParams)), emptyList())) is ValueHolder)
        } finally {
            server.failWithStatus = null
        }
    }

    @Test
    fun withJwtOnRequestsCarryTheTokenTheGatekeeperGave() {
        val instance = Sdk.restart(server, InitConfig(Sdk.APP_ID).apply {
            // NetworkAuthorizationConfig(true) turns JWT on, so buildRequest adds an Authorization
            // Bearer header.
            networkRequestConfig = NetworkRequestConfig(NetworkDataSecurityConfig.createDefault(), NetworkAuthorizationConfig(true), true)
        })!!
        CoreInternalHelper.instance.trackEvent(Sdk.app, instance, "viewed", Properties())
        CoreInternalHelper.instance.scheduleBatchSync(Sdk.app, instance)
        // Tracking an event and scheduling a batch sync, then idling, makes the SDK send a report
        // request. The token taken from its header must then verify against the server.
        Sdk.idle()
        val token = server.received("report").last().headers["Authorization"]!!.removePrefix("Bearer ")
        assertTrue(ApiManagerImpl(ApiManager(instance, SdkComponentCache.getDeviceController(Sdk.app, instance))).verifyToken(token))
    }

    @Test
    fun withNetworkEncryptionOnBodiesGoOutEncryptedWithTheKey() {
        // The 32 bytes decode from Base64 to a key of AES-256 length, which buildRequest uses to
        // encrypt bodies.
        val key = java.util.Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
        server.encryptionKey = key
        val instance = Sdk.restart(server, InitConfig(Sdk.APP_ID).apply {
            networkRequestConfig = NetworkRequestConfig(NetworkDataSecurityConfig(true, "", key), NetworkAuthorizationConfig(false), true)
        })!!
        CoreInternalHelper.instance.trackEvent(Sdk.app, instance, "viewed", Properties())
        CoreInternalHelper.instance.scheduleBatchSync(Sdk.app, instance)
        Sdk.idle()
        val report = server.received("report").last()
        assertEquals("true", report.headers["Moe-payload-enc"])
        // The stub holds the same key, and the test expects the recorded body to contain the event
        // name.
        assertTrue(report.body.toString().contains("viewed"))
    }
}
