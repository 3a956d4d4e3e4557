/*
 * Serializable pair of a log level and a release-build flag, encoded under a fixed serial name
 * instead of this package's name.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.LogConfig")
class LogConfig internal constructor(val level: Int = 3, val isEnabledForReleaseBuild: Boolean = false) {

    override fun toString(): String {
        return "LogConfig(level=$level, isEnabledForReleaseBuild=$isEnabledForReleaseBuild)"
    }

    companion object {
        internal fun createDefault(): LogConfig {
            // Passes 3 and false explicitly, so editing the constructor defaults would not change
            // what this factory returns.
            return LogConfig(3, false)
        }
    }
}
