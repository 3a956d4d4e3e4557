package pool

/**
 * A pool of reusable objects.
 */
interface Pool {
    /**
     * Returns the instance to the pool; false when the pool keeps no more.
     */
    fun release(instance: Any): Boolean

    /**
     * An instance from the pool, or null when it is empty.
     */
    fun acquire(): Any?
}
