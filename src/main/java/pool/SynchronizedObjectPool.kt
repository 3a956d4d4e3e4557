/*
 * Thread-safe ObjectPool: one lock covers both operations, so the duplicate check and the insert
 * in release cannot interleave with another call.
 */
package pool

open class SynchronizedObjectPool constructor(maxPoolSize: Int) : ObjectPool(maxPoolSize) {
    private val lock = Any()

    override fun release(instance: Any): Boolean {
        synchronized(lock) {
            return super.release(instance)
        }
    }

    override fun acquire(): Any? {
        synchronized(lock) {
            return super.acquire()
        }
    }
}
