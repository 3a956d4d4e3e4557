package migration

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage

/**
 * Copies the core's tables from the plain database ([newStorageHelper], of the plain copy
 * [newInstance]) into the current instance's database ([oldStorageHelper] of [oldInstance]).
 */
class DbMigrationTask(
    private val context: Context,
    private val newInstance: SdkInstance,
    private val oldInstance: SdkInstance,
    private val newStorageHelper: MigrationStorage,
    private val oldStorageHelper: MigrationStorage
) {
    private val tag = "Core_DbMigrationTask"

    fun migrate() {
        oldInstance.logger.log { "$tag migrate() : copying the core tables" }
        // The tables are copied in this fixed order, with the data column encrypted for
        // oldInstance. An exception stops the tables not yet copied.
        listOf(MigrationStorage.TABLE_DATAPOINTS, MigrationStorage.TABLE_ATTRIBUTES, MigrationStorage.TABLE_INBOX)
            .forEach { copyTable(context, it, newStorageHelper, oldStorageHelper, oldInstance) }
    }
}
