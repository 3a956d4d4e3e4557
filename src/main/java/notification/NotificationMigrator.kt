package notification

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage

/**
 * Copies the notification module's stored data into the encrypted database; the module keeps no table
 * yet, so there is nothing to copy.
 */
object NotificationMigrator {
    /**
     * Has no body: it reads and writes nothing, so it may run in any order with the other
     * migrations.
     */
    fun migrate(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
    }
}
