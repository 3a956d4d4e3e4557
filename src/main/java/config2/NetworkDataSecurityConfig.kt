/*
 * Carries an encryption switch plus separately held debug and release keys as strings, serialized
 * under a fixed name; the default has encryption off.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No constructor property has a default value, so decoding requires all three fields to be
 * present.
 */
@Serializable
@SerialName("com.moengage.core.config.NetworkDataSecurityConfig")
class NetworkDataSecurityConfig internal constructor(
    val isEncryptionEnabled: Boolean,
    val encryptionEncodedDebugKey: String,
    val encryptionEncodedReleaseKey: String
) {

    // Only the release key is shown, labelled as the encryption key.
    override fun toString(): String {
        return "NetworkDataSecurityConfig(isEncryptionEnabled=$isEncryptionEnabled, encryptionKey=$encryptionEncodedReleaseKey)"
    }

    companion object {
        internal fun createDefault() = NetworkDataSecurityConfig(
            false,
            "",
            ""
        )
    }
}
