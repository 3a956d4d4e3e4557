package messaging

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage
import storage2.StorageProvider

/**
 * The messaging module's data: the inbox.
 */
object MessageDataCleaner {
    /**
     * The inbox keeps nothing waiting to be sent, so there is nothing to flush.
     */
    fun flushData(context: Context, sdkInstance: SdkInstance) {}

    fun clearData(context: Context, sdkInstance: SdkInstance) {
        // Deletes every inbox row in the instance's cached storage. Data points and attributes
        // stay.
        StorageProvider.getCachedStorage(context, sdkInstance).storageHelper.writableDatabase
            .delete(MigrationStorage.TABLE_INBOX, null, null)
    }
}
