package app.utils

import lifecycle.ApplicationObserver
import java.util.UUID

/**
 * The id this process's requests are batched under, and whether the user is on the app.
 */
object BatchIdProvider {
    /**
     * Made once per process, so each app start gets a new id.
     */
    val batchId: String = UUID.randomUUID().toString()

    fun isUserNotOnApp(): Boolean = !ApplicationObserver.isAppForeground
}
