/*
 * Plugs the trigger evaluator into the SDK's module handling. It reports its name and version, and
 * passes database migration between the unencrypted and encrypted instances and adapters to
 * CampaignController unchanged.
 */
package app.trigger

import android.content.Context
import app.sdk.model.ModuleInfo
import app.sdk.model.SdkInstance
import app.sdk.module.ModuleHandler
import database.DbAdapter

class TriggerEvaluatorModule : ModuleHandler {
    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(
            ModuleInfo("trigger-evaluator", "1.2.0")
        )
    }

    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter,
    ) {
        CampaignController.migrateDatabase(context, unencryptedSdkInstance, encryptedSdkInstance, unencryptedDbAdapter, encryptedDbAdapter)
    }
}
