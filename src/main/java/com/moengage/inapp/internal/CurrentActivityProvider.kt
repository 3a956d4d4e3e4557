package com.moengage.inapp.internal

import android.app.Activity
import lifecycle.ApplicationObserver

/**
 * The activity the user is on.
 */
class d_2 {
    companion object a {
        fun g(): Activity? = ApplicationObserver.currentActivity?.get()
    }
}
