/*
 * A serializable config with no fields; defaultConfig returns a new instance, and toString prints
 * empty parentheses.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.FcmConfig")
class FcmConfig {
    companion object {
        fun defaultConfig(): FcmConfig {
            return FcmConfig()
        }
    }

    override fun toString(): String {
        return "()"
    }
}
