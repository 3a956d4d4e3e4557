/*
 * Passes each trigger point of one instance to every registered listener, synchronously on the
 * caller's thread and in the order they were registered.
 */
package trigger

import android.content.Context
import app.sdk.model.SdkInstance
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands an instance's trigger points to the modules that listen for them.
 */
class TriggerController(private val sdkInstance: SdkInstance) {
    private val tag = "Core_TriggerController"

    /**
     * The copy-on-write list lets listeners be added while onTrigger is iterating; a loop already
     * running works on a snapshot and does not see them.
     */
    private val listeners = CopyOnWriteArrayList<(Context, TriggerPoint) -> Unit>()

    fun addListener(listener: (Context, TriggerPoint) -> Unit) {
        // Adding the same listener twice makes it run twice.
        listeners.add(listener)
    }

    fun onTrigger(context: Context, triggerPoint: TriggerPoint) {
        sdkInstance.logger.log { "$tag onTrigger() : ${triggerPoint.name}, listeners: ${listeners.size}" }
        // A listener that throws ends the loop, so later listeners are not called and the
        // exception reaches the caller.
        listeners.forEach { it(context, triggerPoint) }
    }
}
