package sdkcore

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import listeners.SdkListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * An instance's core state in memory and the listeners of its changes; a listener is kept once.
 */
class SdkCore(private val context: Context, private val sdkInstance: SdkInstance) {
    private val tag = "Core_SdkCore"

    /**
     * Copy-on-write sets, so a listener is kept once and notifying never fails when one is added
     * meanwhile.
     */
    private val listeners = CopyOnWriteArraySet<SdkListener>()

    private val sharedListeners = CopyOnWriteArraySet<SdkListener>()

    private val cache get() = SdkComponentCache.getNetworkController(sdkInstance)

    fun addListener(listener: SdkListener?) {
        // A null listener is ignored.
        listener?.let { listeners.add(it) }
    }

    fun addSharedListener(listener: SdkListener?) {
        listener?.let { sharedListeners.add(it) }
    }

    fun enable() {
        sdkInstance.logger.log { "$tag enable() : " }
        // Changes only the in-memory status; storage is not written, so refresh puts back the
        // stored value.
        cache.sdkStatus.isEnabled = true
    }

    fun disable() {
        sdkInstance.logger.log { "$tag disable() : " }
        cache.sdkStatus.isEnabled = false
    }

    /**
     * Drops what is cached of the user's data.
     */
    fun resetData() {
        sdkInstance.logger.log { "$tag resetData() : " }
        // Only the cache is cleared; stored data stays.
        cache.clear()
    }

    /**
     * Reads the status again from storage.
     */
    fun refresh() {
        // Read from storage through the API handler, replacing whatever enable or disable set.
        cache.sdkStatus.isEnabled = SdkComponentCache.getApiHandler(context, sdkInstance).getSdkStatus().isEnabled
    }

    fun notifyDataTrackingPreferenceChanged(isOptedOut: Boolean) {
        (listeners + sharedListeners).forEach {
            it.onDataTrackingPreferenceChanged(sdkInstance.instanceMeta.instanceId, isOptedOut)
        }
    }
}
