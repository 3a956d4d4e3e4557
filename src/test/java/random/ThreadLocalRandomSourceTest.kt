/*
 * Checks that ThreadLocalRandomSource draws from a half-open range backed by the calling thread's
 * ThreadLocalRandom, and rejects an empty range.
 */
package random

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSourceTest {

    @Test
    fun numbersStayInTheHalfOpenRangeOfTheCurrentThread() {
        val source: BaseRandomSource = ThreadLocalRandomSource()
        // The range is half-open: 3 to 6 yields 3, 4 and 5 only, and 500 draws make missing one of
        // them practically impossible.
        val seen = (1..500).map { source.nextInt(3, 6) }.toSet()
        assertTrue(seen == setOf(3, 4, 5))
        assertSame(ThreadLocalRandom.current(), source.getRandom())
        // A range from 5 to 5 is empty and is rejected with IllegalArgumentException.
        assertTrue(runCatching { source.nextInt(5, 5) }.exceptionOrNull() is IllegalArgumentException)
    }
}
