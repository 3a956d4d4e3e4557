/*
 * A serializable config with no fields; defaultConfig returns a new instance, and toString prints
 * empty parentheses.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.MetaConfig")
class MetaConfig {
    companion object {
        fun defaultConfig(): MetaConfig {
            return MetaConfig()
        }
    }

    override fun toString(): String {
        return "()"
    }
}
