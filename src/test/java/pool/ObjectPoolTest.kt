/*
 * Checks ObjectPool's capacity, last-in-first-out order and the rules it enforces on release, and
 * checks that SynchronizedObjectPool keeps every release made from several threads. Each test
 * drives the pool only through acquire and release and reads the Boolean or exception that comes
 * back.
 */
package pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

class ObjectPoolTest {

    @Test
    fun releasedObjectsAreHandedOutLastInFirstOut() {
        val pool = ObjectPool(2)
        val first = StringBuilder("first")
        val second = StringBuilder("second")
        // An empty pool returns null rather than creating an object.
        assertNull(pool.acquire())
        assertTrue(pool.release(first))
        assertTrue(pool.release(second))
        // The last object released is the first handed out.
        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun aFullPoolKeepsNoMoreAndADoubleReleaseIsRefused() {
        val pool = ObjectPool(1)
        val kept = StringBuilder("a")
        assertTrue(pool.release(kept))
        // Equal but distinct objects are not the same instance.
        assertFalse(pool.release(StringBuilder("a")))
        val error = runCatching { pool.release(kept) }.exceptionOrNull()
        // kept is already in the pool and the pool is full, yet the call throws instead of
        // returning false, so the double-release check must come before the capacity check.
        assertTrue(error is IllegalStateException)
        // A capacity of zero is rejected when the pool is built.
        assertTrue(runCatching { ObjectPool(0) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun synchronizedPoolLosesNoReleaseAcrossThreads() {
        val pool = SynchronizedObjectPool(400)
        (0 until 4).map { thread { repeat(100) { pool.release(Any()) } } }.forEach { it.join() }
        var count = 0
        while (pool.acquire() != null) count++
        assertEquals(400, count)
    }
}
