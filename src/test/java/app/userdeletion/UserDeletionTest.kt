/*
 * Exercises user deletion through the handler that SdkComponentCache returns from
 * getPushController, with the stub server answering the delete request. registeredInstance
 * restarts the SDK, stores an attribute, runs a batch sync and then tracks one more event that
 * stays pending. deleteUser starts the deletion, idles and returns every callback the listener
 * received. The tests compare the unique id and the stored attribute before and after, to see
 * whether the user's data was replaced.
 */
package app.userdeletion

import app.sdk.model.SdkInstance
import callback.UserDeletionListener
import compliance.CoreInternalHelper
import compliance.SdkComponentCache
import events.Properties
import model.UserDeletionData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class UserDeletionTest {

    private val server = StubServer().start()

    private val helper = CoreInternalHelper.instance

    @After
    fun stopServer() = server.stop()

    /** A registered instance with an attribute and an event stored. */
    private fun registeredInstance(): SdkInstance {
        val instance = Sdk.restart(server)!!
        // The attribute and the sync come before the pending event, so only that event is unsent
        // when deletion starts.
        helper.addDeviceAttribute(Sdk.app, "colour", "green", instance)
        helper.scheduleBatchSync(Sdk.app, instance)
        helper.trackEvent(Sdk.app, instance, "pending", Properties())
        Sdk.idle()
        return instance
    }

    private fun deleteUser(instance: SdkInstance): List<UserDeletionData> {
        // An empty result means the listener was never called, which is how a dropped request
        // differs from one that failed.
        val heard = mutableListOf<UserDeletionData>()
        SdkComponentCache.getPushController(instance).deleteUser(Sdk.app, UserDeletionListener { heard.add(it) })
        Sdk.idle()
        return heard
    }

    @Test
    fun deletingTheUserClearsTheirDataOnceTheServerAgrees() {
        val instance = registeredInstance()
        val uniqueId = helper.getUniqueId(Sdk.app, instance)

        val heard = deleteUser(instance)
        assertEquals(1, heard.size)
        assertTrue(heard[0].isSuccessful)
        assertEquals(uniqueId, heard[0].uniqueId)
        // The delete request carries the unique id that was current before the deletion.
        assertEquals(uniqueId, server.received("delete").single().body!!.getString("identity_value"))
        // What was pending went out before the deletion.
        assertTrue(server.received("report").any { it.body.toString().contains("pending") })
        // After deletion the stored attribute reads back as empty, and a new unique id is in use.
        assertEquals("", helper.getStoredAttribute(Sdk.app, instance, "colour").value)
        assertNotEquals(uniqueId, helper.getUniqueId(Sdk.app, instance))
        assertFalse(SdkComponentCache.getPushController(instance).isDeletionInProgress())
    }

    @Test
    fun aRefusedDeletionKeepsTheUserAndTellsTheListener() {
        val instance = registeredInstance()
        val uniqueId = helper.getUniqueId(Sdk.app, instance)
        // With a 500 answer, the listener hears one unsuccessful result and the attribute and id
        // stay as they were.
        server.failWithStatus = 500
        val heard = deleteUser(instance)
        assertEquals(listOf(false), heard.map { it.isSuccessful })
        assertEquals("green", helper.getStoredAttribute(Sdk.app, instance, "colour").value)
        assertEquals(uniqueId, helper.getUniqueId(Sdk.app, instance))
    }

    @Test
    fun anUnregisteredDeviceOrADeletionInProgressIsNotDeleted() {
        // This instance has never synced, so its deletion is dropped without a callback.
        val unregistered = Sdk.restart(server)!!
        assertEquals(emptyList<UserDeletionData>(), deleteUser(unregistered))

        val instance = registeredInstance()
        val handler = SdkComponentCache.getPushController(instance)
        // The private flag is set by reflection so a deletion appears to be running already; the
        // second request is then dropped and no delete request reaches the server.
        UserDeletionHandler::class.java.getDeclaredField("isDeletionInProgress").apply { isAccessible = true }.set(handler, true)
        assertEquals(emptyList<UserDeletionData>(), deleteUser(instance))
        assertTrue(server.received("delete").isEmpty())
    }
}
