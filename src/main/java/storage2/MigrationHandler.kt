/*
 * Moves one SDK instance's stored data from its current database and plain shared preferences into
 * new storage, then drops that instance's cached storage. migrate runs the database step first and
 * the preference step second. Each step catches and logs its own Throwable, so a failure in one
 * does not stop the other or the cache removal. The database step builds a second SdkInstance with
 * encryption switched off and hands both instances, each with its own MigrationStorage, to a fixed
 * sequence of module migrators.
 */
package storage2

import android.content.Context
import campaign.CampaignMigrator
import com.moengage.core.internal.push.PushManager
import config2.StorageEncryptionConfig
import config2.StorageSecurityConfig
import database.MigrationStorage
import inapp.InAppMigrator
import location.LocationMigrator
import migration.DbMigrationTask
import app.sdk.model.SdkInstance
import notification.NotificationMigrator
import preferences.EncryptedPrefsProvider
import pushmigration.PushMigrator
import sdk.init.InitConfig

/**
 * Handles differences between old SDK storage, and new storage.
 *
 */
internal class MigrationHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_MigrationHandler"

    /**
     * Removing the cache last means the next getCachedStorage call builds a fresh SdkStorage
     * rather than returning one created before the files changed.
     */
    fun migrate() {
        migrateDatabase()
        migrateSharedPreference()
        // storage provider will cache reference, set of shared preference and database will be changed.
        StorageProvider.removeCachedStorage(context, sdkInstance)
    }

    /**
     * The module migrators run in a fixed order, each given both instances and both helpers in the
     * same argument order; a throw from any of them propagates to migrateDatabase's catch, so
     * later migrators do not run.
     */
    private fun runMigrators(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
        DbMigrationTask(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper).migrate()
        InAppMigrator.migrate(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper)
        PushMigrator.migrate(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper)

        LocationMigrator.migrate(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper)

        PushManager.migrate(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper)

        NotificationMigrator.migrate(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper)
        CampaignMigrator.migrate(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper)
    }

    /**
     * Runs the module migrators from the current instance to a copy of it with its own storage
     * config and then deletes the plain database file.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun migrateDatabase() {
        try {
            sdkInstance.logger.log { "$tag migrateDatabase() : will migrate Database" }
            // The source, a plain copy of this (encrypted) instance, keeps the same instance meta
            // and remote config but its storage config is rebuilt with
            // StorageEncryptionConfig(false).
            val storageConfig = StorageSecurityConfig(StorageEncryptionConfig(false))
            val initConfig = InitConfig(sdkInstance.instanceMeta.instanceId)
            initConfig.storageSecurityConfig = storageConfig
            initConfig.updateTrackingConfig(sdkInstance.initConfig.trackingConfig)

            val encryptedSdkInstance = SdkInstance(sdkInstance.instanceMeta, initConfig, sdkInstance.sdkConfig)

            val newStorageHelper = MigrationStorage(context, encryptedSdkInstance)
            val oldStorageHelper = MigrationStorage(context, sdkInstance)

            // The rebuilt instance, whose encryption flag is false, goes in the new-instance slot
            // and the original sdkInstance goes in the old one.
            runMigrators(context, encryptedSdkInstance, sdkInstance, newStorageHelper, oldStorageHelper)

            // Both helpers are released before the file is deleted; if any migrator throws,
            // control jumps to the catch below and neither the release nor the deletion happens.
            newStorageHelper.release()
            oldStorageHelper.release()

            // The name comes only from the instance meta, which both instances share, so this is
            // the plain database name, for example MOEInteractions_<id> for a non-default
            // instance.
            StorageUtils.deleteDatabaseFile(context, StorageUtils.getDatabaseName(encryptedSdkInstance.instanceMeta))

            sdkInstance.logger.log { "$tag migrateDatabase() : Database migration completed" }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag migrateDatabase():" }
        }
    }

    /**
     * Migrates data from old shared preferences to new shared preference.
     */
    @Suppress("NestedBlockDepth", "TooGenericExceptionCaught")
    private fun migrateSharedPreference() {
        try {
            sdkInstance.logger.log { "$tag migrateSharedPreference() : " }
            val preferenceName = StorageUtils.getSharedPreferencesPath(sdkInstance.instanceMeta)
            val sharedPreferences = StorageUtils.getSharedPreferences(context, preferenceName)

            // If no encrypted preferences are returned, the method exits before anything is copied
            // or cleared, leaving the plain file intact.
            val encryptedSharedPreference = EncryptedPrefsProvider
                .getEncryptedPreferences(context, sdkInstance.instanceMeta) ?: return

            val editor = encryptedSharedPreference.edit()

            // Each entry is copied under its original key according to its runtime type; a value
            // of any other type falls through the when and is not copied.
            for ((key, value) in sharedPreferences.all) {
                when (value) {
                    is String -> editor.putString(key, value)
                    is Set<*> -> {
                        // Sets are read again with getStringSet, and an empty set is not written,
                        // so that key is absent from the encrypted file rather than present and
                        // empty.
                        val stringSet = sharedPreferences.getStringSet(key, emptySet())
                        if (!stringSet.isNullOrEmpty()) {
                            editor.putStringSet(key, stringSet as MutableSet<String>)
                        }
                    }
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                }
            }

            // commit changes using commit.
            editor.commit()
            // The plain file is cleared only after the synchronous commit on the encrypted editor
            // has returned, so the plain data still exists while the copy is being written.
            sharedPreferences.edit().clear().commit()
            sdkInstance.logger.log {
                "$tag migrateSharedPreference() : Shared preference migration completed"
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag migrateSharedPreference():" }
        }
    }
}
