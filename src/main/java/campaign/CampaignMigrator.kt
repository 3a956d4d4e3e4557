package campaign

import android.content.Context
import app.sdk.model.SdkInstance
import app.trigger.TriggerEvaluatorModule
import database.MigrationStorage

/**
 * Copies the campaign evaluator's stored data into the encrypted database, through its module.
 */
object CampaignMigrator {
    fun migrate(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
        // A new module object each call; the evaluator module copies its data from the old
        // instance's storage to the new one.
        TriggerEvaluatorModule().onDatabaseMigration(context, newInstance, oldInstance, newStorageHelper, oldStorageHelper)
    }
}
