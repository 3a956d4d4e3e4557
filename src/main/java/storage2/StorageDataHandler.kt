/*
 * Wipes an instance's stored data by deleting every row of each table listed in
 * MigrationStorage.TABLES. It uses the writable database of the instance's cached storage, and the
 * tables themselves are kept.
 */
package storage2

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage

/**
 * The storage module's data: the rows of the instance's database.
 */
class StorageDataHandler(private val context: Context, private val sdkInstance: SdkInstance) {
    private val tag = "Core_StorageDataHandler"

    fun clearData() {
        sdkInstance.logger.log { "$tag clearData() : clearing the instance's tables" }
        val database = StorageProvider.getCachedStorage(context, sdkInstance).storageHelper.writableDatabase
        // A null where clause deletes all rows of the table.
        MigrationStorage.TABLES.keys.forEach { database.delete(it, null, null) }
    }
}
