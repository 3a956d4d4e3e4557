/*
 * Copies the INAPP_CAMPAIGNS table with a single copyTable call that takes both storage helpers
 * and one instance; it keeps no state of its own.
 */
package inapp

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage
import migration.copyTable

/**
 * Copies the in-app module's stored campaigns into the encrypted database.
 */
object InAppMigrator {
    fun migrate(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
        copyTable(context, MigrationStorage.TABLE_INAPP_CAMPAIGNS, newStorageHelper, oldStorageHelper, oldInstance)
    }
}
