package repository

import app.sdk.model.CachedData
import app.sdk.model.SdkStatus
import java.util.concurrent.ConcurrentHashMap

/**
 * What an instance keeps in memory: its status, its unique id once read, and the attribute
 * values it last tracked.
 */
class RepositoryCache {
    /**
     * Starts enabled; this one object is kept, and only its fields change.
     */
    val sdkStatus = SdkStatus(true)

    /**
     * Volatile, so a value set on one thread is seen by others without locking.
     */
    @Volatile
    var uniqueId: String? = null

    private val attributes = ConcurrentHashMap<String, Any>()

    fun getCachedAttribute(name: String): Any? = attributes[name]

    fun cacheAttribute(name: String, value: Any) {
        attributes[name] = value
    }

    /**
     * Returns a copy, so later caching does not show in the returned data.
     */
    fun getCachedData() = CachedData(HashMap(attributes))

    fun clear() {
        uniqueId = null
        attributes.clear()
    }
}
