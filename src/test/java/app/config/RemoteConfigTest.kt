/*
 * Tests how remote config from the stub server becomes the instance's SdkConfig. The first config
 * is stored and reused after a restart without another fetch. A stored debugger log config
 * overrides the log level while its window is open and is reset once it has expired. ConfigMapper
 * rejects an unknown state value, so the defaults apply.
 */
package app.config

import compliance.CoreInternalHelper
import config.LevelSettings
import logger.model.DebuggerLogConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    private val server = StubServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun aConfigSetOnTheServerReachesTheInstanceAndSurvivesARestart() {
        server.setConfig(Sdk.APP_ID, JSONObject().put("log_level", "debug").put("p_f_s", "allowed"))
        // log_level debug maps to LevelSettings(4, true).
        assertEquals(LevelSettings(4, true), Sdk.restart(server)!!.sdkConfig.levelSettings)
        val syncs = server.received("config").size

        server.setConfig(Sdk.APP_ID, JSONObject().put("log_level", "error"))
        assertEquals(LevelSettings(4, true), Sdk.restart(server)!!.sdkConfig.levelSettings)
        // After the server's config changes, the restart keeps level 4 and records no new config
        // request, so the stored config is used.
        assertEquals(syncs, server.received("config").size)
    }

    @Test
    fun anOpenDebuggerWindowOverridesTheLevelAndAClosedOneIsStoredAnew() {
        server.setConfig(Sdk.APP_ID, JSONObject().put("log_level", "error").put("p_f_s", "blocked").put("s_i_d", 60))
        val first = Sdk.restart(server)!!
        // The window's end is an epoch time in milliseconds, 60 seconds from now.
        val window = System.currentTimeMillis() + 60_000
        CoreInternalHelper.instance.setDebuggerLogConfig(Sdk.app, first, DebuggerLogConfig(5, true, window))
        val open = Sdk.restart(server)!!
        // The debugger's level 5 replaces the server's error level, while s_i_d 60 still turns
        // into 60,000 ms.
        assertEquals(LevelSettings(5, true), open.sdkConfig.levelSettings)
        // The rest of the stored config still holds.
        assertEquals(60_000L, open.sdkConfig.sessionIdleSettings.sessionIdleDuration)

        // A limit of 1 ms after the epoch is long past, so the window counts as closed.
        CoreInternalHelper.instance.setDebuggerLogConfig(Sdk.app, first, DebuggerLogConfig(5, true, 1))
        val closed = Sdk.restart(server)!!
        // The instance falls back to the stored level for error, LevelSettings(1, false), and the
        // stored debugger config is rewritten as (1, false, -1).
        assertEquals(LevelSettings(1, false), closed.sdkConfig.levelSettings)
        val stored = CoreInternalHelper.instance.getDebuggerLogConfig(Sdk.app, closed)
        assertEquals(listOf(1, false, -1L), listOf(stored.level, stored.isEnabled, stored.limit))
    }

    @Test
    fun anUnknownStateFailsTheWholeConversionAndTheDefaultsHold() {
        val mapper = ConfigMapper()
        val invalid = mapper.parseConfig(JSONObject().put("a_s", "maybe").put("log_level", "verbose"))
        // a_s set to maybe makes toSdkConfig throw an IllegalStateException; the same verbose
        // level without it maps to level 5.
        assertTrue(runCatching { mapper.toSdkConfig(invalid) }.exceptionOrNull() is IllegalStateException)
        assertEquals(LevelSettings(5, true), mapper.toSdkConfig(mapper.parseConfig(JSONObject().put("log_level", "verbose"))).levelSettings)

        server.setConfig(Sdk.APP_ID, JSONObject().put("a_s", "maybe").put("log_level", "verbose"))
        // When conversion fails on a restart, the instance keeps the level settings from
        // DefaultRules.
        assertEquals(DefaultRules.create().levelSettings, Sdk.restart(server)!!.sdkConfig.levelSettings)
    }
}
