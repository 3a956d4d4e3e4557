/*
 * Spreads a push permission result to every SDK instance and to every listener. The grant and deny
 * entry points log, then queue one background task that records the new state in each registered
 * SDK instance and afterwards tells each listener, with every callback posted to the main thread.
 * The self variants only put a flow value of self into a fresh bundle before delegating. The entry
 * points and the steps they run catch and log their own errors at level 1.
 */
package push.permission

import android.content.Context
import android.os.Bundle
import com.moengage.pushbase.internal.PushController
import compliance.SdkInstanceRegistry
import executor.ExecutorManager
import logger.Logger
import registry.PermissionListenerRegistry

private const val TAG = "PushBase_8.1.0_PermissionHandler"

// Notifies registered listeners and SDK instances when the permission is updated.
fun notifyListenersAsync(isGranted: Boolean) {
    ExecutorManager.getExecutor().execute {
        notifyListeners(isGranted)
    }
}

private fun notifyListeners(isGranted: Boolean) {
    try {
        val pushPermissionListeners = PermissionListenerRegistry.getListeners()
        // Each listener gets its own post to the main thread. The try here covers fetching the
        // listeners and posting the callbacks, not the callbacks themselves, which run later.
        pushPermissionListeners.forEach { listener ->
            ExecutorManager.getMainHandler().post {
                listener.onPermissionUpdated(isGranted = isGranted)
            }
        }
    } catch (e: Throwable) {
        Logger.dispatch(level = 1, throwable = e) {
            "$TAG notifyListeners() : "
        }
    }
}

fun onPermissionDeniedSelf(context: Context) {
    try {
        Logger.dispatch { "$TAG onPermissionDenied() : " }
        val data = Bundle()
        data.putString("flow", "self")
        onPermissionDenied(context, data)
    } catch (e: Throwable) {
        Logger.dispatch(level = 1, throwable = e) { "$TAG onPermissionDenied() : " }
    }
}

fun onPermissionDenied(context: Context, data: Bundle?) {
    try {
        Logger.dispatch { "$TAG onPermissionDenied() : " }
        updateAcrossInstancesAsync(context, isGranted = false, data)
    } catch (e: Throwable) {
        Logger.dispatch(level = 1, throwable = e) { "$TAG onPermissionDenied() : " }
    }
}

fun onPermissionGrantedSelf(context: Context) {
    try {
        Logger.dispatch { "$TAG onPermissionGranted() : " }
        val data = Bundle()
        data.putString("flow", "self")
        onPermissionGranted(context, data)
    } catch (e: Throwable) {
        Logger.dispatch(level = 1, throwable = e) { "$TAG onPermissionGranted() : " }
    }
}

fun onPermissionGranted(context: Context, data: Bundle?) {
    try {
        Logger.dispatch { "$TAG onPermissionGranted() : " }
        updateAcrossInstancesAsync(context, isGranted = true, data)
        // This runs on the calling thread right after the update is queued, so it does not wait
        // for the instance update.
        PushController.getInstance().createNotificationChannel(context)
    } catch (e: Throwable) {
        Logger.dispatch(level = 1, throwable = e) { "$TAG onPermissionGranted() : " }
    }
}

private fun updateAcrossInstancesAsync(context: Context, isGranted: Boolean, data: Bundle?) {
    // Listeners are notified only after the loop over every instance has finished.
    ExecutorManager.getExecutor().submit {
        updatePermissionStateAcrossInstances(context, isGranted, data)
        notifyListeners(isGranted)
    }
}

private fun updatePermissionStateAcrossInstances(context: Context, isGranted: Boolean, data: Bundle?) {
    try {
        val instances = SdkInstanceRegistry.getAllInstances()
        instances.values.forEach {
            // A new PermissionHandler is made for each instance, and the source is always
            // "dialog".
            PermissionHandler(it).updatePermissionState(context, isGranted, "dialog", data)
        }
    } catch (e: Throwable) {
        Logger.dispatch(level = 1, throwable = e) { "$TAG updatePermissionStateAcrossInstances() : " }
    }
}
