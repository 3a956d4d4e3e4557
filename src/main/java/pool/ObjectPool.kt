/*
 * Fixed-capacity stack of reusable objects. release pushes an instance if room remains, and
 * acquire pops the most recently released one, or returns null when the pool is empty.
 */
package pool

open class ObjectPool constructor(maxPoolSize: Int) : Pool {
    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
    }
    /**
     * Slots 0 until _size hold pooled instances; the slots above them are null.
     */
    @Suppress("PropertyName")
    private val pool = arrayOfNulls<Any>(maxPoolSize)
    @Suppress("PropertyName")
    private var _size: Int = 0

    private fun contains(instance: Any): Boolean {
        for (i in 0 until _size) {
            if (pool[i] === instance) return true
        }
        return false
    }

    override fun release(instance: Any): Boolean {
        // This identity check is linear in the pool size; releasing the same instance twice throws
        // IllegalStateException.
        check (!contains(instance)) { "Already in the pool!" }
        if (_size < pool.size) {
            pool[_size] = instance
            _size++
            return true
        }
        // When the pool is full the instance is not kept and false is returned; for example, a
        // pool of size 2 already holding 2 instances.
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): Any? {
        if (_size > 0) {
            _size--
            val result = pool[_size]
            // Cleared so the pool keeps no reference to an object it has handed out.
            pool[_size] = null
            return result
        }
        return null
    }
}
