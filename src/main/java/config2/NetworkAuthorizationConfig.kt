/*
 * Serializable flag for whether JWT authorization is on; createDefault, like the constructor only
 * reachable within the module, returns it switched off.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.NetworkAuthorizationConfig")
class NetworkAuthorizationConfig internal constructor(
    val isJwtEnabled: Boolean
) {

    override fun toString(): String {
        return "NetworkAuthorizationConfig(isJwtEnabled=$isJwtEnabled)"
    }

    companion object {
        internal fun createDefault() = NetworkAuthorizationConfig(false)
    }
}
