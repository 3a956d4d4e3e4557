/*
 * Holds an instance's settings and its SQLite tables of data points, attributes and inbox rows.
 * Settings are read and written through Storage. Table writes put the current time, or the inbox
 * message's own time, into the time column, and encrypt the data column. Reads decrypt that column
 * again. Data points queue up by row id: they are read oldest first and deleted by id once
 * handled. clearUserData drops the identity keys and all attributes, and leaves data points and
 * the inbox in place.
 */
package local

import android.content.ContentValues
import android.content.Context
import app.sdk.model.SdkInstance
import app.sdk.model.SdkStatus
import app.sdk.model.StoredAttribute
import database.MigrationStorage
import inbox.InboxEntity
import logger.model.DebuggerLogConfig
import org.json.JSONObject
import repository.SdkStorage
import utils.ThreadUtils

/**
 * The core's local side: the instance's settings and its tables of data points, attributes and
 * inbox messages. Values in the data column go through the storage encryption.
 */
class LocalRepository(
    private val context: Context,
    private val sdkStorage: SdkStorage,
    private val sdkInstance: SdkInstance
) {
    /**
     * Settings and encryption are taken once, at construction.
     */
    private val settings = sdkStorage.storage
    private val encryption = sdkStorage.encryptedStorageHelper
    /**
     * This getter asks the storage helper for the writable database on each access rather than
     * keeping one.
     */
    private val database get() = sdkStorage.storageHelper.writableDatabase

    /**
     * Returns null when the key was never stored.
     */
    fun getString(key: String): String? = settings.getString(key, null)

    fun putString(key: String, value: String) = settings.putString(key, value)

    fun getBoolean(key: String, defaultValue: Boolean) = settings.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = settings.putBoolean(key, value)

    fun getLong(key: String, defaultValue: Long) = settings.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) = settings.putLong(key, value)

    fun remove(key: String) = settings.remove(key)

    /**
     * Nothing stored counts as enabled.
     */
    fun getSdkStatus() = SdkStatus(settings.getBoolean(KEY_SDK_STATUS, true))

    fun storeSdkStatus(status: SdkStatus) = settings.putBoolean(KEY_SDK_STATUS, status.isEnabled)

    fun getDebuggerLogConfig(): DebuggerLogConfig {
        // With nothing stored, the config is disabled: level 5, not enabled, limit -1. Stored text
        // that is not JSON, or that lacks a key, throws JSONException.
        val json = JSONObject(settings.getString(KEY_DEBUGGER_LOG_CONFIG, null) ?: return DebuggerLogConfig.disabled())
        // These key names must match the ones storeDebuggerLogConfig writes.
        return DebuggerLogConfig(json.getInt("level"), json.getBoolean("isEnabled"), json.getLong("limit"))
    }

    fun storeDebuggerLogConfig(config: DebuggerLogConfig) = settings.putString(
        KEY_DEBUGGER_LOG_CONFIG,
        JSONObject().put("level", config.level).put("isEnabled", config.isEnabled).put("limit", config.limit)
            .toString()
    )

    /**
     * Returns the new row id, or -1 when the insert fails. The time column holds the insert time,
     * not the time of the event.
     */
    fun addDataPoint(dataPoint: JSONObject): Long = database.insert(
        MigrationStorage.TABLE_DATAPOINTS, null, ContentValues().apply {
            put("time", ThreadUtils.currentTimeMillis())
            put(MigrationStorage.COLUMN_DATA, encryption.encrypt(dataPoint.toString()))
        }
    )

    /**
     * The oldest data points, at most [limit], by row id.
     */
    fun getDataPoints(limit: Int): Map<Long, JSONObject> {
        // The LinkedHashMap keeps the ascending _id order the query returns.
        val dataPoints = LinkedHashMap<Long, JSONObject>()
        database.query(
            MigrationStorage.TABLE_DATAPOINTS, arrayOf("_id", MigrationStorage.COLUMN_DATA),
            null, null, null, null, "_id ASC", limit.toString()
        ).use {
            // Each value is decrypted before it is parsed. Text that is not JSON after decryption
            // throws JSONException and ends the read.
            while (it.moveToNext()) dataPoints[it.getLong(0)] = JSONObject(encryption.decrypt(it.getString(1)))
        }
        return dataPoints
    }

    fun deleteDataPoints(ids: Collection<Long>) {
        // Each id gets its own delete. An empty collection deletes nothing, and ids that are not
        // present are ignored.
        ids.forEach { database.delete(MigrationStorage.TABLE_DATAPOINTS, "_id = ?", arrayOf(it.toString())) }
    }

    fun storeAttribute(name: String, value: String) {
        // Because of CONFLICT_REPLACE, a row that clashes with a uniqueness constraint is replaced
        // instead of making the insert fail.
        database.insertWithOnConflict(
            MigrationStorage.TABLE_ATTRIBUTES, null, ContentValues().apply {
                put("name", name)
                put("time", ThreadUtils.currentTimeMillis())
                put(MigrationStorage.COLUMN_DATA, encryption.encrypt(value))
            }, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun getAttribute(name: String): StoredAttribute? = database.query(
        MigrationStorage.TABLE_ATTRIBUTES, arrayOf("time", MigrationStorage.COLUMN_DATA),
        "name = ?", arrayOf(name), null, null, null
    ).use {
        // The column indices follow the projection: 0 is time and 1 is data. If several rows match
        // the name, only the first is read.
        if (it.moveToFirst()) StoredAttribute(name, encryption.decrypt(it.getString(1)), it.getLong(0)) else null
    }

    fun storeInboxEntity(inboxEntity: InboxEntity): Long = database.insert(
        MigrationStorage.TABLE_INBOX, null, ContentValues().apply {
            // The message's own received time is stored, not the insert time.
            put("time", inboxEntity.receivedTime)
            // The campaign id and the payload are joined into one encrypted JSON text under the
            // keys campaign_id and payload.
            put(
                MigrationStorage.COLUMN_DATA, encryption.encrypt(
                    JSONObject().put("campaign_id", inboxEntity.campaignId).put("payload", inboxEntity.payload)
                        .toString()
                )
            )
        }
    )

    /**
     * Removes the user's data: ids and attributes.
     */
    fun clearUserData() {
        // Tokens, SDK status and the other settings stay in place.
        listOf(KEY_UNIQUE_ID, KEY_USER_IDENTIFIER, KEY_DEVICE_REGISTERED)
            .forEach { settings.remove(it) }
        database.delete(MigrationStorage.TABLE_ATTRIBUTES, null, null)
    }

    /**
     * These are the stored key names. Renaming one leaves any value saved under the old name
     * unread.
     */
    companion object {
        const val KEY_SDK_STATUS = "sdk_status"
        const val KEY_DATA_TRACKING_OPTED_OUT = "data_tracking_opted_out"
        const val KEY_ANALYTICS_ENABLED = "analytics_enabled"
        const val KEY_SESSION_TRACKING_ENABLED = "session_tracking_enabled"
        const val KEY_UNIQUE_ID = "unique_id"
        const val KEY_USER_IDENTIFIER = "user_identifier"
        const val KEY_FCM_TOKEN = "registration_id"
        const val KEY_OEM_TOKEN = "oem_token"
        const val KEY_DEBUGGER_LOG_CONFIG = "debugger_log_config"
        const val KEY_UPDATE_LOG_CONFIG = "should_update_log_config"
        const val KEY_NETWORK_ENCRYPTION_KEY = "network_data_encryption_key"
        const val KEY_REMOTE_CONFIG = "remote_config"
        const val KEY_LAST_CONFIG_SYNC = "last_config_sync_time"
        const val KEY_DEVICE_REGISTERED = "is_device_registered"
    }
}
