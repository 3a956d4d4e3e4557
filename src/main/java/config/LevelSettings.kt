package config

/**
 * The remote log settings: logs up to [level] are kept while [isEnabled].
 */
data class LevelSettings(val level: Int, val isEnabled: Boolean)
