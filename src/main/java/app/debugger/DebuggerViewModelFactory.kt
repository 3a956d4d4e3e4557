/*
 * Builds DebuggerViewModel for ViewModelProvider. It passes the stored log level and SDK instance,
 * plus a repository made from the application context. Using the application context keeps an
 * Activity from being held by the repository. Any other requested class, or an exception during
 * construction, falls through to the default Factory.create.
 */
package app.debugger

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.sdk.model.SdkInstance
import r5.RepositoryProvider

internal class DebuggerViewModelFactory(private val logLevel: Int, private val sdkInstance: SdkInstance, private val context: Context) :
    ViewModelProvider.Factory {
    private val tag = "SDKDebugger_1.0.0_DebuggerViewModelFactory"

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        try {
            // Only classes that DebuggerViewModel can be assigned to are built here, which makes
            // the unchecked cast to T hold.
            if (modelClass.isAssignableFrom(DebuggerViewModel::class.java)) {
                return DebuggerViewModel(logLevel, sdkInstance, RepositoryProvider.create(context.applicationContext, sdkInstance)) as T
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag create(): " }
        }
        // Reached for unmatched classes and after a logged failure, so the caller gets the default
        // factory's outcome.
        return super.create(modelClass)
    }
}
