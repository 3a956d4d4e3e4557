package richpush

import app.sdk.model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

object RichPushHandlerCache {

    private val instances = ConcurrentHashMap<String, RichPushHandlerProvider>()

    fun getHandler(sdkInstance: SdkInstance): RichPushHandlerProvider {
        // Providers are keyed by instance id, so each SDK instance gets exactly one provider.
        val id = sdkInstance.instanceMeta.instanceId

        // The map is concurrent, so this unlocked read is safe while writes are made inside the
        // lock below.
        val instance = instances[id]
        if (instance != null) return instance

        synchronized(RichPushHandlerProvider::class.java) {
            // Rechecks under the lock so two threads cannot create separate providers for the same
            // id.
            val cachedInstance = instances[id] ?: RichPushHandlerProvider(sdkInstance)
            instances[id] = cachedInstance
            return cachedInstance
        }
    }

}
