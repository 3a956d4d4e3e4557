package campaign

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage

/**
 * Copies the campaign module's stored data into the encrypted database; the module keeps no table
 * yet, so there is nothing to copy.
 */
object CampaignMigrator {
    fun migrate(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
    }
}
