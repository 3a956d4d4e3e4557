/*
 * Collects the storage module's helpers: encrypting and decrypting strings with a per-instance
 * key, naming and deleting an instance's database and preference files, and clearing or recording
 * instance state. Encryption uses AES-256-GCM through CryptoManager, with a key that
 * EncryptionKeyProvider reads from, or generates into, the instance's encrypted preferences. The
 * IfEnabled variants and getStorageName consult the instance's storage encryption flag. The name
 * helpers depend only on whether the instance is the default one and on its id.
 */
package storage2

import android.content.Context
import android.content.SharedPreferences
import config2.StorageEncryptionConfig
import config2.StorageSecurityConfig
import crypto.CryptoManager
import encryption.EncryptionAlgorithm
import logger.getSerializedEncodedData
import app.sdk.model.InstanceInfo
import app.sdk.model.SdkInstance
import sdk.init.InitConfig

/**
 * Utility class with helper methods for various operation in storage module.
 *
 */
internal object StorageUtils {
    private const val TAG = "Core_StorageUtils"

    /**
     * A new EncryptionKeyProvider is made on each call, so every call reads the key from the
     * encrypted preferences; if none is stored, a 32-character key is generated and saved.
     * Generated characters are code points 48 to 122, each a single UTF-8 byte, so such a key
     * yields 32 bytes, the 256 bits AES-256 uses.
     */
    fun encrypt(context: Context, sdkInstance: SdkInstance, data: String): String {
        val encryptionKey = EncryptionKeyProvider().getEncryptionKey(context, sdkInstance)
        return CryptoManager.encrypt(
            EncryptionAlgorithm.AES_256_GCM,
            encryptionKey.toByteArray(charset = Charsets.UTF_8), data
        )
    }

    /**
     * With the flag off, the input string is returned unchanged, so stored values stay plain.
     */
    fun encryptIfEnabled(context: Context, sdkInstance: SdkInstance, data: String): String {
        val storageSecurityConfig = sdkInstance.initConfig.storageSecurityConfig
        val isEncryptionEnabled = storageSecurityConfig.storageEncryptionConfig.isStorageEncryptionEnabled
        return if (isEncryptionEnabled) encrypt(context, sdkInstance, data) else data
    }

    /**
     * Looks up the key the same way as encrypt, so it reverses only data that was encrypted while
     * the same stored key was present.
     */
    fun decrypt(context: Context, sdkInstance: SdkInstance, data: String): String {
        val encryptionKey = EncryptionKeyProvider().getEncryptionKey(context, sdkInstance)
        return CryptoManager.decrypt(
            EncryptionAlgorithm.AES_256_GCM,
            encryptionKey.toByteArray(charset = Charsets.UTF_8), data
        )
    }

    fun decryptIfEnabled(context: Context, sdkInstance: SdkInstance, data: String): String {
        val storageSecurityConfig = sdkInstance.initConfig.storageSecurityConfig
        val isEncryptionEnabled = storageSecurityConfig.storageEncryptionConfig.isStorageEncryptionEnabled
        return if (isEncryptionEnabled) decrypt(context, sdkInstance, data) else data
    }

    /**
     * Clears the rows of the instance's database.
     */
    fun clearStorage(context: Context, sdkInstance: SdkInstance) {
        StorageDataHandler(context, sdkInstance).clearData()
    }

    /**
     * Keeps the instance's init config, as it stands, in its settings.
     */
    fun storeInstanceConfig(context: Context, sdkInstance: SdkInstance) {
        // Goes through the cached SdkStorage, so the config, serialized with
        // InitConfig.serializer(), lands in plain or encrypted preferences according to the
        // instance's own flag.
        StorageProvider.getCachedStorage(context, sdkInstance).storage.putString(
            "instance_config", getSerializedEncodedData(InitConfig.serializer(), sdkInstance.initConfig)
        )
    }

    fun getSharedPreferences(context: Context, name: String): SharedPreferences {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getCommonPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("pref_moe_common", Context.MODE_PRIVATE)
    }

    @Suppress("TooGenericExceptionCaught")
    fun clearEncryptedStorage(context: Context, sdkInstance: SdkInstance) {
        // Preferences are removed before the database; each inner step catches its own Throwable,
        // so a failure while deleting preferences still lets the database deletion run.
        try {
            sdkInstance.logger.log { "$TAG clearEncryptedStorage(): will clear storage" }
            clearEncryptedSharedPreferences(context, sdkInstance)
            deleteEncryptedDatabase(context, sdkInstance)
            sdkInstance.logger.log { "$TAG clearEncryptedStorage(): completed" }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$TAG clearEncryptedStorage(): " }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun clearEncryptedSharedPreferences(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$TAG clearEncryptedSharedPreferences(): clearing shared preferences" }
            val preferenceName = getEncryptedPreferencesName(sdkInstance.instanceMeta)
            sdkInstance.logger.log {
                "$TAG clearEncryptedSharedPreferences(): deleting shared preferences : $preferenceName"
            }
            deleteSharedPreferencesFile(context, preferenceName)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$TAG clearEncryptedSharedPreferences(): " }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun deleteEncryptedDatabase(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$TAG deleteEncryptedDatabase(): deleting encrypted storage" }
            // The rebuilt instance has encryption switched on, but the name below depends only on
            // the instance meta, which it shares with sdkInstance.
            val storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(true))
            val initConfig = InitConfig(sdkInstance.instanceMeta.instanceId)
            initConfig.storageSecurityConfig = storageSecurityConfig

            val encryptedInstance = SdkInstance(sdkInstance.instanceMeta, initConfig, sdkInstance.sdkConfig)
            deleteDatabaseFile(context, getEncryptedDatabaseName(encryptedInstance.instanceMeta))
            sdkInstance.logger.log { "$TAG deleteEncryptedDatabase(): completed" }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$TAG deleteEncryptedDatabase(): " }
        }
    }

    fun deleteSharedPreferencesFile(context: Context, name: String) {
        // Context.deleteSharedPreferences needs API level 24 or higher.
        context.deleteSharedPreferences(name)
    }

    fun deleteDatabaseFile(context: Context, databaseName: String) {
        // The boolean result of deleteDatabase is dropped, so a missing file and a deleted one
        // look the same to callers.
        context.deleteDatabase(databaseName)
    }

    fun getDatabaseName(instanceMeta: InstanceInfo): String {
        // For example, a non-default instance with id x1 gets MOEInteractions_x1, while the
        // default instance gets the bare name.
        return if (instanceMeta.isDefaultInstance) "MOEInteractions"
        else "MOEInteractions_" + instanceMeta.instanceId
    }

    fun getEncryptedDatabaseName(instanceMeta: InstanceInfo): String {
        return if (instanceMeta.isDefaultInstance) "MOEInteractions_Encrypted"
        else "MOEInteractions_Encrypted_" + instanceMeta.instanceId
    }

    fun getSharedPreferencesPath(instanceMeta: InstanceInfo): String {
        return if (instanceMeta.isDefaultInstance) "pref_moe"
        else "pref_moe_" + instanceMeta.instanceId
    }

    fun getEncryptedPreferencesName(instanceMeta: InstanceInfo): String {
        return if (instanceMeta.isDefaultInstance) "pref_moe_encrypted"
        else "pref_moe_encrypted_" + instanceMeta.instanceId
    }

    /**
     * Picks the encrypted or plain database name by the encryption flag, for example
     * MOEInteractions_Encrypted for the default instance with encryption on.
     */
    fun getStorageName(sdkInstance: SdkInstance): String {
        val isEncryptionEnabled = sdkInstance.initConfig.storageSecurityConfig.storageEncryptionConfig
            .isStorageEncryptionEnabled

        return if (isEncryptionEnabled) getEncryptedDatabaseName(sdkInstance.instanceMeta)
        else getDatabaseName(sdkInstance.instanceMeta)
    }
}
