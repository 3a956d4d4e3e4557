/*
 * Copies a table row by row between two databases. Each column keeps its storage type. Before each
 * insert, the string in every column listed in ENCRYPTED_COLUMNS is encrypted for the target
 * instance.
 */
package migration

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.sdk.model.SdkInstance
import database.MigrationStorage
import storage2.StorageUtils

/**
 * Copies every row of [table] from [from] into [to], encrypting its stored values for [toInstance]
 * when that instance's storage encryption is on.
 */
internal fun copyTable(
    context: Context,
    table: String,
    from: MigrationStorage,
    to: MigrationStorage,
    toInstance: SdkInstance
) {
    // Reading all columns of all rows means _id is copied as well. The use block closes the
    // cursor, even when an exception is thrown.
    from.readableDatabase.query(table, null, null, null, null, null, null).use { cursor ->
        while (cursor.moveToNext()) {
            val values = ContentValues()
            for (i in 0 until cursor.columnCount) {
                val name = cursor.getColumnName(i)
                // Each value keeps its SQLite storage type, and a NULL column stays NULL.
                when (cursor.getType(i)) {
                    Cursor.FIELD_TYPE_INTEGER -> values.put(name, cursor.getLong(i))
                    Cursor.FIELD_TYPE_FLOAT -> values.put(name, cursor.getDouble(i))
                    Cursor.FIELD_TYPE_STRING -> values.put(name, cursor.getString(i))
                    Cursor.FIELD_TYPE_BLOB -> values.put(name, cursor.getBlob(i))
                    else -> values.putNull(name)
                }
            }
            // Columns that are null or absent are skipped. Other values are read as strings and
            // encrypted only when the target's storage encryption is on.
            MigrationStorage.ENCRYPTED_COLUMNS.forEach { column ->
                values.getAsString(column)?.let { values.put(column, StorageUtils.encryptIfEnabled(context, toInstance, it)) }
            }
            // insert returns -1 rather than throwing, so a row that fails, for example because its
            // _id already exists in the target, is skipped without notice.
            to.writableDatabase.insert(table, null, values)
        }
    }
}
