package config2

/**
 * Activity names that are always opted out of tracking, whatever the app configures.
 */
object DefaultOptOutActivities {
    /**
     * The set is empty, so no activity is opted out by default.
     */
    fun defaultOptedOutActivityNames(): Set<String> = emptySet()
}
