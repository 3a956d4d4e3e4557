package core

/**
 * Whether the app is a debug build, as found at initialisation; until then it is neither a debug
 * nor a release build.
 */
object DebugConfig {
    /**
     * Null until setDebugEnabled runs, so both build checks are false before then.
     */
    @Volatile
    private var isDebugEnabled: Boolean? = null

    fun setDebugEnabled(isEnabled: Boolean) {
        isDebugEnabled = isEnabled
    }

    fun isDebugBuild(): Boolean = isDebugEnabled == true

    fun isReleaseBuild(): Boolean = isDebugEnabled == false

    /**
     * Always true, whatever the build type.
     */
    fun isLoggingAllowed(): Boolean = true
}
