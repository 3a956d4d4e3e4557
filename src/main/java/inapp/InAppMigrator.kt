package inapp

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage

/**
 * Copies the in-app module's stored data into the encrypted database; the module keeps no table
 * yet, so there is nothing to copy.
 */
object InAppMigrator {
    fun migrate(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
    }
}
