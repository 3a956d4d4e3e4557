/*
 * Empties the data points table in the instance's cached storage.
 */
package interaction

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage
import storage2.StorageProvider

/**
 * The user's interactions: the tracked data points.
 */
object InteractionDataCleaner {
    /**
     * Passing a null where clause deletes every row. The delete runs at once on the calling
     * thread.
     */
    fun clearData(context: Context, sdkInstance: SdkInstance) {
        StorageProvider.getCachedStorage(context, sdkInstance).storageHelper.writableDatabase
            .delete(MigrationStorage.TABLE_DATAPOINTS, null, null)
    }
}
