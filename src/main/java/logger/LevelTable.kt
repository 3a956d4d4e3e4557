package logger

/**
 * Log levels and their names: 1 error, 2 warn, 3 info, 4 debug, 5 verbose; "no_log" is 0.
 */
object LevelTable {
    private val levelNames = mapOf(1 to "error", 2 to "warn", 3 to "info", 4 to "debug", 5 to "verbose")

    fun getLevelNames(): Map<Int, String> = levelNames

    /**
     * Reverses the map and adds "no_log" as 0, which getLevelNames does not hold.
     */
    fun levelsByName(): Map<String, Int> =
        levelNames.entries.associate { it.value to it.key } + ("no_log" to 0)
}
