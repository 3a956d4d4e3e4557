/*
 * Opens one SQLite database per instance at schema version 1, and creates every table in TABLES
 * the first time the file is made. The companion holds the table and column names that other code
 * uses to query or copy rows, and the set of columns whose values may be encrypted. Callers get
 * connections through the SQLiteOpenHelper methods and call release when done.
 */
package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.sdk.model.SdkInstance
import storage2.StorageUtils

/**
 * The instance's database, named by StorageUtils.getStorageName. The columns that hold the stored
 * values ([ENCRYPTED_COLUMNS]) are encrypted when storage encryption is on.
 */
class MigrationStorage(context: Context, sdkInstance: SdkInstance) :
    SQLiteOpenHelper(context, StorageUtils.getStorageName(sdkInstance), null, 1) {

    /**
     * Runs only when the database file is first created, executing each CREATE statement in
     * TABLES; a table added to TABLES later is not created in an existing file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        TABLES.values.forEach { db.execSQL(it) }
    }

    /**
     * Empty because the helper is opened at version 1, so an existing file keeps the schema it was
     * created with.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Closes the helper and any database it opened; a later writableDatabase call opens it again.
     */
    fun release() {
        close()
    }

    companion object {
        /**
         * Each table name here is also a key in TABLES, which is how onCreate builds it.
         */
        const val TABLE_DATAPOINTS = "DATAPOINTS"
        const val TABLE_ATTRIBUTES = "ATTRIBUTES"
        const val TABLE_INBOX = "INBOX"
        const val TABLE_TRIGGER_PATHS = "TRIGGER_PATHS"
        const val TABLE_PUSH = "PUSH"
        const val TABLE_INAPP_CAMPAIGNS = "INAPP_CAMPAIGNS"
        const val COLUMN_DATA = "data"
        const val COLUMN_EVENT = "event"

        /**
         * The columns whose values are encrypted when storage encryption is on.
         */
        val ENCRYPTED_COLUMNS = setOf(COLUMN_DATA, COLUMN_EVENT)

        /**
         * The create statement of each table, by name.
         */
        val TABLES = mapOf(
            TABLE_DATAPOINTS to "CREATE TABLE $TABLE_DATAPOINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time INTEGER, $COLUMN_DATA TEXT)",
            TABLE_ATTRIBUTES to "CREATE TABLE $TABLE_ATTRIBUTES (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT UNIQUE, time INTEGER, $COLUMN_DATA TEXT)",
            TABLE_INBOX to "CREATE TABLE $TABLE_INBOX (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time INTEGER, $COLUMN_DATA TEXT)",
            TABLE_TRIGGER_PATHS to "CREATE TABLE $TABLE_TRIGGER_PATHS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "campaign_id TEXT UNIQUE, module TEXT, expiry_time INTEGER, start_time INTEGER, wait_period INTEGER, " +
                "job_id INTEGER, $COLUMN_EVENT TEXT, $COLUMN_DATA TEXT)",
            TABLE_PUSH to "CREATE TABLE $TABLE_PUSH (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "campaign_id TEXT UNIQUE, time INTEGER, $COLUMN_DATA TEXT)",
            TABLE_INAPP_CAMPAIGNS to "CREATE TABLE $TABLE_INAPP_CAMPAIGNS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "campaign_id TEXT UNIQUE, expiry_time INTEGER, $COLUMN_DATA TEXT)"
        )
    }
}
