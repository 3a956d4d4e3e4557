/*
 * Holds the storage encryption switch, which is off by default; kotlinx.serialization writes it
 * under the key isEncryptionEnabled instead of the property name.
 */
package config2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.StorageEncryptionConfig")
class StorageEncryptionConfig(@SerialName("isEncryptionEnabled") val isStorageEncryptionEnabled: Boolean) {
    companion object {
        fun defaultConfig(): StorageEncryptionConfig {
            return StorageEncryptionConfig(false)
        }
    }

    override fun toString(): String {
        return "(isStorageEncryptionEnabled=$isStorageEncryptionEnabled)"
    }
}
