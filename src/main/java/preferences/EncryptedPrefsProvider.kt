package preferences

import android.content.Context
import android.content.SharedPreferences
import app.sdk.model.InstanceInfo
import storage2.StorageUtils

/**
 * Stand-in: encrypted preferences need the Android Keystore, a device feature the host here
 * lacks, so plain preferences under the encrypted name take their place. The data that the SDK
 * encrypts itself (StorageUtils.encrypt) stays encrypted.
 */
object EncryptedPrefsProvider {
    /**
     * The file is chosen by the name StorageUtils derives from instanceMeta, so a reader must pass
     * the same meta as the writer.
     */
    fun getEncryptedPreferences(context: Context, instanceMeta: InstanceInfo): SharedPreferences =
        StorageUtils.getSharedPreferences(context, StorageUtils.getEncryptedPreferencesName(instanceMeta))
}
