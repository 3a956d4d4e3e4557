/*
 * Tests DebuggerViewModel as created by its factory. Opening it turns debugger logs on at the
 * factory's level, with an expiry window that lasts across restarts. A later model keeps the
 * stored level, disabling turns logs off, and updating the expiry extends the window. The factory
 * refuses any other ViewModel class.
 */
package app.debugger

import androidx.lifecycle.ViewModel
import config.LevelSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import s5.Status
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class DebuggerViewModelTest {

    private fun viewModel(level: Int): DebuggerViewModel {
        val instance = Sdk.app.sdkInstance!!
        return DebuggerViewModelFactory(level, instance, Sdk.app).create(DebuggerViewModel::class.java)
    }

    @Test
    fun debuggerLogsStayOnAcrossARestartWithinTheWindowUntilTurnedOff() {
        Sdk.restart(null)
        val model = viewModel(4)
        // The status stays LOADING until Sdk.idle runs the background work.
        assertEquals(Status.LOADING, model.getStatus().value)
        Sdk.idle()
        assertEquals(Status.ENABLED, model.getStatus().value)
        val info = model.getDebuggerInfo().value!!
        assertTrue(info.isEnabled)
        // The limit must be more than 7,000,000 ms, about 1.9 hours, ahead of now.
        assertTrue(info.limit > System.currentTimeMillis() + 7_000_000)
        assertEquals(Sdk.APP_ID, model.getSettings().value!!.appId)
        assertEquals(LevelSettings(4, true), Sdk.app.sdkInstance!!.sdkConfig.levelSettings)

        val restarted = Sdk.restart(null)!!
        assertEquals(LevelSettings(4, true), restarted.sdkConfig.levelSettings)
        // A model opened with level 2 still reports 4, because the stored, enabled config
        // outweighs the factory's level.
        val again = viewModel(2)
        Sdk.idle()
        assertEquals(4, again.getDebuggerInfo().value!!.level)
        assertEquals(4, again.getConfig().value!!.logLevel)

        again.disableDebuggerLogs()
        Sdk.idle()
        assertEquals(Status.DISABLED, again.getStatus().value)
        assertFalse(again.getDebuggerInfo().value!!.isEnabled)
        // After logs are disabled, a restart no longer keeps level 4.
        assertFalse(Sdk.restart(null)!!.sdkConfig.levelSettings.level == 4)
    }

    @Test
    fun theExpiryIsExtendedAndOtherModelsAreRefused() {
        Sdk.restart(null)
        val model = viewModel(3)
        Sdk.idle()
        val before = model.getDebuggerInfo().value!!.limit
        // The 5 ms pause makes the new limit, which is worked out from the current time, strictly
        // later than the old one.
        Thread.sleep(5)
        model.updateDebuggerExpiry(5)
        Sdk.idle()
        val after = model.getDebuggerInfo().value!!
        assertTrue(after.limit > before)
        assertEquals(5, after.level)

        class Other : ViewModel()
        val factory = DebuggerViewModelFactory(3, Sdk.app.sdkInstance!!, Sdk.app)
        // create fails for any class other than DebuggerViewModel.
        assertTrue(runCatching { factory.create(Other::class.java) }.isFailure)
    }
}
