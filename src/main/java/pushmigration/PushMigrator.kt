package pushmigration

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage

/**
 * Copies the push module's stored data into the encrypted database; the payloads are copied by
 * the push manager's migrate, so there is nothing more to copy.
 */
object PushMigrator {
    /**
     * Has no body, so its order against the push manager's migrate does not matter.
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
