package registry

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Hears whether the app may post notifications, after the user answered.
 */
fun interface PushPermissionListener {
    fun onPermissionUpdated(isGranted: Boolean)
}

object PermissionListenerRegistry {
    /**
     * A listener added twice is kept once, and iterating never fails when another thread adds one.
     */
    private val listeners = CopyOnWriteArraySet<PushPermissionListener>()

    fun addListener(listener: PushPermissionListener) {
        listeners.add(listener)
    }

    fun getListeners(): Set<PushPermissionListener> = listeners
}
