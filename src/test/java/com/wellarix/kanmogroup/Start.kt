package com.wellarix.kanmogroup

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import testing.Sdk
import java.io.File

/**
 * The README's start: the backend's stand-in on loopback, then the app started under Robolectric
 * as Android would start it, and what came back.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Set in @BeforeClass so the base URL is in place before the app under test starts and
            // reads it.
            server = StubServer(File("stubs/server/campaigns.json")).start()
            System.setProperty("moe.base_url", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun start() {
        // The instance may be null, and the safe calls below print null rather than throwing.
        val instance = Sdk.app.sdkInstance
        Sdk.idle()
        println("Started app id: ${instance?.instanceMeta?.appId}, base URL: ${instance?.initConfig?.baseUrl}")
        println("Remote config log settings: ${instance?.sdkConfig?.levelSettings}")
        println("Requests the backend's stand-in received: config ${server.received("config").size}")
    }
}
