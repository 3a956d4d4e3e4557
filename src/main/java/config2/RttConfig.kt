/*
 * Holds one switch for background sync, serialized by kotlinx.serialization under a fixed type
 * name; the default turns it on.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.RttConfig")
class RttConfig(val isBackgroundSyncEnabled: Boolean) {
    companion object {
        fun defaultConfig(): RttConfig {
            return RttConfig(true)
        }
    }

    override fun toString(): String {
        return "(isBackgroundSyncEnabled=$isBackgroundSyncEnabled)"
    }
}
