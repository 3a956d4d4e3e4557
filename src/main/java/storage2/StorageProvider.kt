/*
 * Hands out per-instance storage: a key-value Storage backed by plain or encrypted shared
 * preferences, chosen by the instance's encryption flag, and an SdkStorage that bundles that
 * Storage with a MigrationStorage and an EncryptedMigrationHelper. SdkStorage objects are cached
 * by instance id in a concurrent map. Each is built under a class-level lock on first request and
 * kept until removeCachedStorage drops it. Common preferences shared by all instances and a lazily
 * created CommonStorageHelper are provided alongside.
 */
package storage2

import android.content.Context
import common.CommonStorageHelper
import database.MigrationStorage
import keyvalue.SharedPreferencesStorage
import keyvalue.Storage
import migration.EncryptedMigrationHelper
import app.sdk.model.SdkInstance
import preferences.EncryptedPrefsProvider
import repository.SdkStorage
import java.util.concurrent.ConcurrentHashMap

/**
 * Utility class responsible for providing different instance of storage.
 *
 */
internal object StorageProvider {

    // cached storage per instance id.
    private val instanceCache = ConcurrentHashMap<String, SdkStorage>()

    private fun createPlainStorage(context: Context, sdkInstance: SdkInstance): Storage {
        val sharedPreferencesPath = StorageUtils.getSharedPreferencesPath(sdkInstance.instanceMeta)
        return SharedPreferencesStorage(StorageUtils.getSharedPreferences(context, sharedPreferencesPath))
    }

    /**
     * Builds the pieces in a fixed order: the MigrationStorage first, then the Storage chosen by
     * getStorage, then an EncryptedMigrationHelper that wraps the same MigrationStorage.
     */
    private fun createSdkStorage(context: Context, sdkInstance: SdkInstance): SdkStorage {

        val storageHelper = MigrationStorage(context, sdkInstance)

        val storage = getStorage(context, sdkInstance)
        val encryptedStorageHelper = EncryptedMigrationHelper(context, storageHelper, sdkInstance)

        return SdkStorage(storage, storageHelper, encryptedStorageHelper)
    }

    fun getEncryptedStorage(context: Context, sdkInstance: SdkInstance): Storage {
        val preferences = EncryptedPrefsProvider.getEncryptedPreferences(context, sdkInstance.instanceMeta)
        return SharedPreferencesStorage(preferences)
    }

    /**
     * Function to provide the default storage instance.
     * The provided storage can end up being plain or encrypted depending on the security config.
     */
    fun getStorage(context: Context, sdkInstance: SdkInstance): Storage {
        val storageSecurityConfig = sdkInstance.initConfig.storageSecurityConfig
        val isEncryptionEnabled = storageSecurityConfig.storageEncryptionConfig.isStorageEncryptionEnabled

        // For example, an instance whose flag is false gets preferences named pref_moe, or
        // pref_moe_<id> if it is not the default instance.
        return if (isEncryptionEnabled) {
            getEncryptedStorage(context, sdkInstance)
        } else {
            createPlainStorage(context, sdkInstance)
        }
    }

    /**
     * Every instance has a CachedStorage. Any to remove need to use **removeCachedStorage** with
     * required SdkInstance
     */
    fun getCachedStorage(context: Context, sdkInstance: SdkInstance): SdkStorage {
        // Double-checked lookup: the unlocked read serves the common case, and the read is
        // repeated inside the lock so that two threads missing at the same moment create only one
        // SdkStorage.
        var cachedStorage = instanceCache[sdkInstance.instanceMeta.instanceId]

        if (cachedStorage == null) {
            synchronized(StorageProvider::class.java) {
                cachedStorage = instanceCache[sdkInstance.instanceMeta.instanceId]

                if (cachedStorage == null) {
                    cachedStorage = createSdkStorage(context, sdkInstance)
                }

                // The put runs even when the second read found an entry, writing the same object
                // back under its id.
                instanceCache[sdkInstance.instanceMeta.instanceId] = cachedStorage!!
            }
        }

        return cachedStorage!!
    }

    fun removeCachedStorage(context: Context, sdkInstance: SdkInstance) {
        // Takes the same lock as creation, so a removal waits for any creation in progress rather
        // than interleaving with it.
        synchronized(StorageProvider::class.java) {
            instanceCache.remove(sdkInstance.instanceMeta.instanceId)
        }
    }

    // region Core
    fun getCommonStorage(context: Context): Storage {
        return SharedPreferencesStorage(StorageUtils.getCommonPreferences(context))
    }

    private lateinit var commonStorageHelper: CommonStorageHelper

    fun getCommonStorageHelper(): CommonStorageHelper {
        // The helper is created on the first call and the same object is returned afterwards; this
        // check takes no lock.
        if (!::commonStorageHelper.isInitialized) {
            commonStorageHelper = CommonStorageHelper()
        }

        return commonStorageHelper
    }
    // endregion
}
