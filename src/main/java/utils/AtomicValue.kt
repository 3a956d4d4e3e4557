package utils

/**
 * A value read and written under one lock.
 */
class AtomicValue<T>(private var value: T) {
    /**
     * Each call is atomic on its own; a get followed by a set is not.
     */
    @Synchronized
    fun get(): T = value

    @Synchronized
    fun set(value: T) {
        this.value = value
    }
}
