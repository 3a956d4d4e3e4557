/*
 * Wraps the storage encryption config as the storage security section. Its default nests the
 * encryption default, so encryption stays off unless a caller supplies an enabled config.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.StorageSecurityConfig")
class StorageSecurityConfig(val storageEncryptionConfig: StorageEncryptionConfig) {
    companion object {
        fun defaultConfig(): StorageSecurityConfig {
            return StorageSecurityConfig(StorageEncryptionConfig.defaultConfig())
        }
    }

    override fun toString(): String {
        return "(storageEncryptionConfig=$storageEncryptionConfig)"
    }
}
