/*
 * Holds screen name tracking settings: whether package filtering applies and which packages are
 * whitelisted. The default leaves filtering off.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.ScreenNameTrackingConfig")
class ScreenNameTrackingConfig(
    val isPackageFilteringEnabled: Boolean,
    val whitelistedPackages: Set<String>
) {
    companion object {
        fun defaultConfig(): ScreenNameTrackingConfig {
            return ScreenNameTrackingConfig(
                false,
                ConfigDefaults.defaultWhitelistedPackages()
            )
        }
    }

    override fun toString(): String {
        // joinToString prints the set comma-separated without brackets, and an empty set prints as
        // nothing.
        return "(isPackageFilteringEnabled=$isPackageFilteringEnabled, whitelistedPackages=${whitelistedPackages.joinToString()})"
    }
}
