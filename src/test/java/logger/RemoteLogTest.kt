/*
 * Checks that remote logs are buffered, filtered by the log level and the p_f_s value in the
 * server config, and then sent to the stub server's log endpoint. Each test writes the config
 * before restarting the SDK, so the new instance picks it up on start. Logs are sent from the
 * SDK's own threads, so the tests poll the server instead of asserting right away.
 */
package logger

import android.app.Activity
import compliance.SdkComponentCache
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class RemoteLogTest {

    private val server = StubServer().start()

    @After
    fun stopServer() = server.stop()

    /**
     * Flattens the logs arrays of every log request into one list, so assertions see all entries
     * whatever the batching.
     */
    private fun sentLogs(): List<JSONObject> = server.received("log").flatMap { log ->
        val logs = log.body!!.getJSONArray("logs")
        (0 until logs.length()).map { logs.getJSONObject(it) }
    }

    /**
     * Polls for at most 5 seconds, idling the SDK every 20 ms, and returns at the first log
     * request or at the timeout without failing itself; the assertions that follow decide the
     * result.
     */
    private fun waitForLogs() {
        val end = System.currentTimeMillis() + 5_000
        while (server.received("log").isEmpty() && System.currentTimeMillis() < end) {
            Sdk.idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun thirtyLogsThatPassTheSettingsReachTheServerAsOneBatch() {
        server.setConfig(Sdk.APP_ID, JSONObject().put("log_level", "info").put("p_f_s", "allowed"))
        val instance = Sdk.restart(server)!!
        repeat(40) { instance.logger.log(3) { "message $it" } }
        instance.logger.log(4) { "debug is above the level" }
        waitForLogs()
        val batch = server.received("log").first().body!!.getJSONArray("logs")
        // Of the 40 level-3 logs, the first request carries exactly 30, so the batch size is 30.
        assertEquals(30, batch.length())
        val messages = sentLogs().map { it.getJSONObject("lake_fields").getString("msg") }
        assertTrue(messages.contains("message 0"))
        assertTrue(messages.none { it.contains("debug is above") })
        // A level-3 log is sent with the info type.
        assertEquals("info", batch.getJSONObject(0).getString("log_type"))
    }

    @Test
    fun logsAreNotKeptWhenTheSettingsTurnThemOff() {
        server.setConfig(Sdk.APP_ID, JSONObject().put("log_level", "verbose").put("p_f_s", "blocked"))
        val instance = Sdk.restart(server)!!
        repeat(40) { instance.logger.log(1) { "message $it" } }
        Logger.dispatch(1) { "a global message" }
        Sdk.idle()
        // Even an explicit flush sends nothing, because with p_f_s blocked the logs are not kept
        // in the first place.
        SdkComponentCache.getInAppController(Sdk.app, instance).flush()
        Sdk.idle()
        assertTrue(sentLogs().isEmpty())
    }

    @Test
    fun logsBelowAFullBatchAreSentWhenTheAppGoesToTheBackground() {
        server.setConfig(Sdk.APP_ID, JSONObject().put("log_level", "error").put("p_f_s", "allowed"))
        val instance = Sdk.restart(server)!!
        repeat(5) { instance.logger.log(1) { "error $it" } }
        Thread.sleep(200) // the buffer takes logs in on its own thread
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        waitForLogs()
        // Five logs do not fill a batch of 30, so only moving to the background, by pausing and
        // stopping the activity, sends them.
        assertEquals(5, sentLogs().count { it.getJSONObject("lake_fields").getString("msg").startsWith("error ") })
    }
}
