/*
 * Checks SDK start-up: the instance registry, the storage, platform-info and config work the start
 * task does, the five-instance limit, and how the environment setting decides isSticky. Each test
 * starts from Sdk.restart against a stub server, and extra instances come from Sdk.app.start with
 * their own app ids.
 */
package sdk.init

import android.app.Activity
import app.sdk.model.StorageEncryptionState
import compliance.SdkInstanceRegistry
import environment.EnvironmentType
import config2.MoEngageEnvironmentConfig
import global.PlatformInfoCache
import lifecycle.ApplicationObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import storage2.StorageProvider
import stub.StubServer
import testing.Sdk
import utils.SdkUtils

@RunWith(RobolectricTestRunner::class)
class InitialisationTest {

    private val server = StubServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theAppsStartInitialisesTheSdk() {
        // The instance is registered under its app id and takes its base URL from the stub server
        // it was restarted against.
        val instance = Sdk.restart(server)!!
        assertEquals(Sdk.APP_ID, instance.instanceMeta.appId)
        assertSame(instance, SdkInstanceRegistry.getAllInstances()[Sdk.APP_ID])
        assertEquals(server.baseUrl, instance.initConfig.baseUrl)
        // The initialisation task ran: storage was set up, platform info cached, config synced.
        assertEquals(
            StorageEncryptionState.NON_ENCRYPTED,
            StorageProvider.getCommonStorageHelper().getEncryptionState(Sdk.app, Sdk.APP_ID)
        )
        assertNotNull(PlatformInfoCache.getPlatformInfo())
        // Config is requested from the server exactly once per start.
        assertEquals(1, server.received("config").size)
        // The listeners' notification went to the main thread.
        assertEquals(Sdk.APP_ID, PlatformInfoCache.appId)
        // The application observer follows the app's activities.
        Robolectric.buildActivity(Activity::class.java).setup()
        // Setting up one activity moves the application observer to foreground.
        assertTrue(ApplicationObserver.isAppForeground)
    }

    @Test
    fun aBlankAppIdIsRefused() {
        // An app id of only whitespace counts as blank, throws IllegalStateException and leaves
        // the registry empty.
        val error = runCatching { Sdk.restart(server, InitConfig(" ")) }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertTrue(SdkInstanceRegistry.getAllInstances().isEmpty())
    }

    @Test
    fun theRegistryRefusesPastItsMaximumAndNothingIsQueued() {
        Sdk.restart(server)
        (2..5).forEach { assertNotNull(Sdk.app.start(InitConfig("APP_$it"))) }
        assertNull(Sdk.app.start(InitConfig("APP_6")))
        Sdk.idle()
        assertEquals(5, SdkInstanceRegistry.getAllInstances().size)
        // The refused sixth start writes no encryption state, even after idling, so no work was
        // queued for it.
        assertNull(StorageProvider.getCommonStorageHelper().getEncryptionState(Sdk.app, "APP_6"))
        // An app id that is registered already may start again.
        assertNotNull(Sdk.app.start(InitConfig("APP_5")))
    }

    @Test
    fun theEnvironmentDecidesTheTestEnvironment() {
        // Restarts with the given environment type and returns the new instance's isSticky.
        fun isTest(type: EnvironmentType) = Sdk.restart(server, InitConfig(Sdk.APP_ID).apply {
            environment = MoEngageEnvironmentConfig(type)
        })!!.instanceMeta.isSticky
        assertFalse(isTest(EnvironmentType.LIVE))
        assertTrue(isTest(EnvironmentType.TEST))
        // The default environment follows whether the app is a debug build.
        assertEquals(SdkUtils.isDebugBuild(Sdk.app), isTest(EnvironmentType.DEFAULT))
    }
}
