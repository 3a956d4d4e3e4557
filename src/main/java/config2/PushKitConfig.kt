/*
 * Holds the PushKit token registration switch, which kotlinx.serialization writes under the key
 * isRegistrationEnabled rather than the property name.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.PushKitConfig")
class PushKitConfig(@SerialName("isRegistrationEnabled") val isTokenRegistrationEnabled: Boolean) {
    companion object {
        fun defaultConfig(): PushKitConfig {
            // Registration is off by default.
            return PushKitConfig(false)
        }
    }

    override fun toString(): String {
        return "(isTokenRegistrationEnabled=$isTokenRegistrationEnabled)"
    }
}
