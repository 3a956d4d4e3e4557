/*
 * Keeps each app id's storage encryption state in the storage that all instances share, under a
 * key built from the app id.
 */
package common

import android.content.Context
import app.sdk.model.StorageEncryptionState
import storage2.StorageProvider

/**
 * What the app's instances share: each app id's saved storage encryption state.
 */
class CommonStorageHelper {
    fun getEncryptionState(context: Context, appId: String): StorageEncryptionState? {
        val state = StorageProvider.getCommonStorage(context).getString(encryptionStateKey(appId), null)
        // A missing or unrecognised saved name gives null, since no enum name matches it.
        return StorageEncryptionState.values().firstOrNull { it.name == state }
    }

    fun setEncryptionState(context: Context, appId: String, state: StorageEncryptionState) {
        StorageProvider.getCommonStorage(context).putString(encryptionStateKey(appId), state.name)
    }

    /**
     * For example, app id "abc" gives the key "storage_encryption_state_abc".
     */
    private fun encryptionStateKey(appId: String) = "storage_encryption_state_$appId"
}
