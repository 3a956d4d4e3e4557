package richpush

import app.sdk.model.SdkInstance

object RichPushHandlerCache {

    private val instances = mutableMapOf<String, RichPushHandlerProvider>()

    fun getHandler(sdkInstance: SdkInstance): RichPushHandlerProvider {
        // Providers are keyed by instance id, so each SDK instance gets exactly one provider.
        val id = sdkInstance.instanceMeta.instanceId

        // This unlocked read on a plain mutable map can race with writes made inside the lock
        // below.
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
