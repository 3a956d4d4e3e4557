/*
 * Groups the data-security and authorization settings with a connection-caching flag into one
 * serializable config, and toString embeds each part's own toString. Only the data-security part
 * is a var, so it can be replaced after construction while the rest stay fixed.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.NetworkRequestConfig")
class NetworkRequestConfig internal constructor(
    var networkDataSecurityConfig: NetworkDataSecurityConfig,
    val networkAuthorizationConfig: NetworkAuthorizationConfig,
    val shouldCacheConnection: Boolean
) {

    override fun toString(): String {
        return "NetworkRequestConfig(networkDataSecurityConfig=$networkDataSecurityConfig, " +
            "networkAuthorizationConfig=$networkAuthorizationConfig, shouldCacheConnection=$shouldCacheConnection)"
    }

    companion object {
        /**
         * Builds both nested parts from their own factories and turns connection caching on.
         */
        internal fun createDefault() = NetworkRequestConfig(
            NetworkDataSecurityConfig.createDefault(),
            NetworkAuthorizationConfig.createDefault(),
            true
        )
    }

}
