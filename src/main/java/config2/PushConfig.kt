/*
 * Holds push settings (a token retry interval plus meta, FCM and PushKit sub-configs), serialized
 * by kotlinx.serialization under a fixed type name.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.PushConfig")
class PushConfig(val tokenRetryInterval: Long, var meta: MetaConfig, var fcm: FcmConfig, val pushKit: PushKitConfig) {

    companion object {
        /**
         * Builds a new instance on each call, with a retry interval of 20 and each sub-config's
         * own default.
         */
        fun defaultConfig(): PushConfig {
            return PushConfig(
                20L,
                MetaConfig.defaultConfig(),
                FcmConfig.defaultConfig(),
                PushKitConfig.defaultConfig()
            )
        }
    }

    override fun toString(): String {
        return "(tokenRetryInterval=$tokenRetryInterval, meta=$meta, fcm=$fcm, pushKit=$pushKit)"
    }
}
