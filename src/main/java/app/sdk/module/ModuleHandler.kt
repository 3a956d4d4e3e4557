package app.sdk.module

import android.content.Context
import app.sdk.model.ModuleInfo
import app.sdk.model.SdkInstance
import database.DbAdapter

/**
 * A module of the SDK: what it is, and how its stored data moves when storage encryption is
 * turned on.
 */
interface ModuleHandler {
    fun getModuleInfo(): List<ModuleInfo>

    /**
     * Both instances and both adapters are passed, so a module can copy its rows from the
     * unencrypted store to the encrypted one.
     */
    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter,
    )
}
