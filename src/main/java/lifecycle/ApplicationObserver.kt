package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import inapp.test.TestInAppEventHelper
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities, once per process: the app is in the foreground while one of
 * them is started. Listeners hear each change.
 */
object ApplicationObserver : Application.ActivityLifecycleCallbacks {
    private var isRegistered = false

    private var startedActivities = 0

    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    @Volatile
    var isAppForeground = false
        private set

    /** The activity last started, while it is. */
    @Volatile
    var currentActivity: WeakReference<Activity>? = null
        private set

    fun register(application: Application) {
        synchronized(this) {
            // The check and set share the lock, so only one caller registers and no callback is
            // counted twice.
            if (isRegistered) return
            isRegistered = true
        }
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * The listener hears true when the app comes to the foreground and false when it leaves.
     */
    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = WeakReference(activity)
        // Post-increment: only the start that takes the count from 0 to 1 flips the app to the
        // foreground.
        if (startedActivities++ == 0) onChange(true)
        TestInAppEventHelper.trackActivityLaunchAsync(activity.applicationContext)
    }

    override fun onActivityStopped(activity: Activity) {
        // Cleared only when the stopping activity is the one held, so a newer start is kept when
        // an older activity stops after it.
        if (currentActivity?.get() == activity) currentActivity = null
        // The guard keeps the count at zero or above when a stop comes without a counted start,
        // e.g. for an activity started before register.
        if (startedActivities > 0 && --startedActivities == 0) onChange(false)
    }

    private fun onChange(isForeground: Boolean) {
        isAppForeground = isForeground
        listeners.forEach { it(isForeground) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
