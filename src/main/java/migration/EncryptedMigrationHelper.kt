package migration

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage
import storage2.StorageUtils

/**
 * Encrypts the values written to the instance's database, and decrypts those read, when its
 * storage encryption is on.
 */
class EncryptedMigrationHelper(
    private val context: Context,
    val storageHelper: MigrationStorage,
    private val sdkInstance: SdkInstance
) {
    /**
     * Both methods use this instance's setting, so values must be read back through a helper of
     * the same instance.
     */
    fun encrypt(data: String): String = StorageUtils.encryptIfEnabled(context, sdkInstance, data)

    fun decrypt(data: String): String = StorageUtils.decryptIfEnabled(context, sdkInstance, data)
}
