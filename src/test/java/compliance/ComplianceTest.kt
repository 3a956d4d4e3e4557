/*
 * Checks how ComplianceHelper's disable and enable calls change the SDK status, the stored data
 * and the opt-out listeners. Each test starts from an SDK restarted without a server. Stored data
 * is counted straight from the SQLite tables behind the data accessor, so the assertions see rows
 * rather than cached state. Every call is followed by Sdk.idle before anything is read.
 */
package compliance

import app.sdk.model.SdkInstance
import events.Properties
import inbox.InboxEntity
import listeners.SdkListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.init.InitConfig
import testing.Sdk
import utils.SdkUtils

@RunWith(RobolectricTestRunner::class)
class ComplianceTest {

    private val helper = CoreInternalHelper.instance

    /**
     * Counts rows in DATAPOINTS; moveToFirst is needed before column 0 can be read, and use closes
     * the cursor.
     */
    private fun storedEventCount(instance: SdkInstance) =
        helper.getDataAccessor(Sdk.app, instance).storageHelper.readableDatabase
            .rawQuery("SELECT COUNT(*) FROM DATAPOINTS", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * The same count on the INBOX table, used to see whether a repeated disable clears data again.
     */
    private fun inboxCount(instance: SdkInstance) = helper.getDataAccessor(Sdk.app, instance).storageHelper
        .readableDatabase.rawQuery("SELECT COUNT(*) FROM INBOX", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun disablingTheSdkClearsItsDataAndEnablingBringsItBack() {
        val context = Sdk.app
        val instance = Sdk.restart(null)!!
        helper.trackEvent(context, instance, "before", Properties())
        Sdk.idle()
        assertEquals(1, storedEventCount(instance))

        ComplianceHelper(instance).disableSdk(context)
        Sdk.idle()
        assertFalse(helper.getSdkStatus(context, instance).isEnabled)
        assertFalse(SdkUtils.isSdkEnabled(instance))
        // Disabling also drops the stored authorization token.
        assertNull(helper.getAuthorizationHandler(context, instance).getToken())
        assertEquals(0, storedEventCount(instance))
        helper.trackEvent(context, instance, "while-disabled", Properties())
        Sdk.idle()
        // An event tracked while the SDK is disabled is not stored.
        assertEquals(0, storedEventCount(instance))

        // A repeat call does nothing: compliance is not applied again.
        helper.insertInboxEntity(context, instance, InboxEntity("c1", 1L, "{}"))
        ComplianceHelper(instance).disableSdk(context)
        Sdk.idle()
        assertEquals(1, inboxCount(instance))

        ComplianceHelper(instance).enableSdk(context)
        Sdk.idle()
        assertTrue(helper.getSdkStatus(context, instance).isEnabled)
        // Both isSdkEnabled overloads are checked, with and without a context.
        assertTrue(SdkUtils.isSdkEnabled(context, instance))
    }

    @Test
    fun optingOutClearsDataKeepsTheCoreAndTellsListenersOnlyOfChanges() {
        val context = Sdk.app
        val instance = Sdk.restart(null)!!
        val heard = mutableListOf<Pair<String, Boolean>>()
        helper.registerListener(context, instance, SdkListener { appId, isOptedOut -> heard.add(appId to isOptedOut) })
        helper.trackEvent(context, instance, "before", Properties())
        Sdk.idle()

        ComplianceHelper(instance).disableDataTracking(context)
        Sdk.idle()
        assertEquals(0, storedEventCount(instance))
        // Opting out of data tracking clears events but leaves the SDK enabled; it also turns off
        // device attribute tracking and analytics.
        assertTrue(SdkUtils.isSdkEnabled(context, instance))
        assertFalse(instance.initConfig.trackingConfig.isDeviceAttributeTrackingEnabled)
        assertFalse(SdkComponentCache.getApiHandler(context, instance).isAnalyticsEnabled())
        helper.trackEvent(context, instance, "opted-out", Properties())
        // A second opt-out produces no second callback.
        ComplianceHelper(instance).disableDataTracking(context)
        Sdk.idle()
        assertEquals(0, storedEventCount(instance))

        ComplianceHelper(instance).enableDataTracking(context)
        ComplianceHelper(instance).enableDataTracking(context)
        Sdk.idle()
        // Two opt-outs and two opt-ins produce exactly two calls, true then false, so repeats that
        // change nothing are not reported.
        assertEquals(listOf(Sdk.APP_ID to true, Sdk.APP_ID to false), heard)
    }

    @Test
    fun aListenerIsKeptOncePerInstanceAndHearsTheOthersAsShared() {
        val context = Sdk.app
        val first = Sdk.restart(null)!!
        val second = Sdk.app.start(InitConfig("SECOND_APP"))!!
        Sdk.idle()
        val heard = mutableListOf<String>()
        val listener = SdkListener { appId, _ -> heard.add(appId) }
        helper.registerListener(context, first, listener)
        // The same listener is registered twice on the first instance yet hears each opt-out once;
        // it also hears the second instance's opt-out, though it was never registered there.
        helper.registerListener(context, first, listener)
        ComplianceHelper(first).disableDataTracking(context)
        ComplianceHelper(second).disableDataTracking(context)
        Sdk.idle()
        assertEquals(listOf(Sdk.APP_ID, "SECOND_APP"), heard)
    }
}
