package database

import android.content.Context
import app.sdk.model.SdkInstance
import migration.copyTable

/**
 * Copies the evaluator's campaign paths from the unencrypted database into the encrypted one.
 */
class DatabaseMigrator(
    private val context: Context,
    private val unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DbAdapter,
    private val encryptedDbAdapter: DbAdapter
) {
    fun migrate() {
        // Source comes before destination, here unencrypted into encrypted; only the trigger paths
        // table is copied.
        copyTable(context, MigrationStorage.TABLE_TRIGGER_PATHS, unencryptedDbAdapter, encryptedDbAdapter, encryptedSdkInstance)
    }
}
