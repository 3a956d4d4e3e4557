package config2

/**
 * The defaults of the tracking configs: no package is whitelisted and no activity class is opted
 * out unless the app says so.
 */
object ConfigDefaults {
    /**
     * Empty, so no package is whitelisted until the app adds some.
     */
    fun defaultWhitelistedPackages(): Set<String> = emptySet()

    fun defaultOptedOutActivityClasses(): Set<Class<*>> = emptySet()
}
