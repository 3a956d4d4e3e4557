package compliance

import app.sdk.model.SdkInstance

/**
 * The instances initialised in this process, by app id, at most [MAX_INSTANCE_COUNT] of them. The
 * first one registered is the default instance.
 */
object SdkInstanceRegistry {
    private const val MAX_INSTANCE_COUNT = 5

    private val instances = LinkedHashMap<String, SdkInstance>()

    @Volatile
    var defaultInstanceId: String? = null
        private set

    /**
     * Registers the instance, replacing one with its app id; false, with nothing changed, when
     * the registry is full.
     */
    @Synchronized
    fun register(sdkInstance: SdkInstance): Boolean {
        val appId = sdkInstance.instanceMeta.instanceId
        // Replacing an instance whose app id is already registered is allowed even when the
        // registry is full.
        if (!instances.containsKey(appId) && instances.size >= MAX_INSTANCE_COUNT) return false
        instances[appId] = sdkInstance
        // The first app id registered stays the default; later registrations and replacements
        // never change it.
        if (defaultInstanceId == null) defaultInstanceId = appId
        return true
    }

    @Synchronized
    fun getAllInstances(): Map<String, SdkInstance> = LinkedHashMap(instances)
}
