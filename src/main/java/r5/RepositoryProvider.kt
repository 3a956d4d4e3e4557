/*
 * Builds a new DebuggerRepository on each call.
 */
package r5

import android.content.Context
import app.sdk.model.SdkInstance
import t5.DebuggerRepository

object RepositoryProvider {
    fun create(context: Context, sdkInstance: SdkInstance) = DebuggerRepository(context, sdkInstance)
}
