package random

import java.util.Random

/**
 * A source of random numbers.
 */
abstract class BaseRandomSource {
    /**
     * A random number from [from] (inclusive) to [until] (exclusive).
     */
    abstract fun nextInt(from: Int, until: Int): Int

    /**
     * Gives callers the java.util.Random itself, for draws other than nextInt's.
     */
    abstract fun getRandom(): Random
}
