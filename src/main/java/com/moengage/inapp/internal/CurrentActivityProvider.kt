package com.moengage.inapp.internal

import android.app.Activity
import lifecycle.ApplicationObserver

/**
 * The activity the user is on.
 */
object CurrentActivityProvider {
    /**
     * Null when no activity is held or its reference has been cleared.
     */
    @JvmStatic
    fun getActivity(): Activity? = ApplicationObserver.currentActivity?.get()
}
