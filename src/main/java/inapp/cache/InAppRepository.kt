/*
 * Reads and writes the INAPP_CAMPAIGNS table through the instance's cached storage. Each
 * campaign's JSON is decrypted on read and encrypted on write. The test session is kept as a JSON
 * string in the storage's key-value settings. Every read view starts from query, which returns
 * rows in _id order. storeCampaigns replaces the whole table, and clearData empties it and removes
 * the test session.
 */
package inapp.cache

import android.content.ContentValues
import android.content.Context
import app.model.InAppCampaign
import app.sdk.model.SdkInstance
import database.MigrationStorage
import database.MigrationStorage.Companion.COLUMN_DATA
import database.MigrationStorage.Companion.TABLE_INAPP_CAMPAIGNS
import org.json.JSONObject
import storage2.StorageProvider
import utils.ThreadUtils

/**
 * The in-app module's stored data: the campaigns of the last meta sync, in the instance's
 * database, and the test session, in its settings.
 */
internal class InAppRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * These are getters, so each use asks StorageProvider again and works on whatever cached
     * storage it returns at that moment.
     */
    private val storage get() = StorageProvider.getCachedStorage(context, sdkInstance)
    private val database get() = storage.storageHelper.writableDatabase
    private val encryption get() = storage.encryptedStorageHelper

    /**
     * Returns the decrypted data of the matching rows in insertion order, and use closes the
     * cursor even if decrypt throws. ongoingCampaigns passes now in seconds, because expiry_time
     * is stored in seconds: 5,000,999 ms becomes 5000.
     */
    private fun query(selection: String?, args: Array<String>?): List<String> =
        database.query(TABLE_INAPP_CAMPAIGNS, arrayOf(COLUMN_DATA), selection, args, null, null, "_id ASC").use {
            val campaigns = mutableListOf<String>()
            while (it.moveToNext()) campaigns.add(encryption.decrypt(it.getString(0)))
            campaigns
        }

    /** Every stored campaign. */
    val campaigns: List<String> get() = query(null, null)

    /** The campaigns that have not expired. */
    val ongoingCampaigns: List<String>
        get() = query("expiry_time > ?", arrayOf((ThreadUtils.currentTimeMillis() / 1000).toString()))

    /** The ongoing campaigns that wait for their trigger. */
    val pendingCampaigns: List<String> get() = ongoingCampaigns.filter { JSONObject(it).has("trigger") }

    /** The HTML assets of the campaigns that have them. */
    val assetsByCampaign: Map<String, JSONObject>
        get() = campaigns.map { JSONObject(it) }.filter { it.has("assets") }
            .associate { it.getString("campaign_id") to it.getJSONObject("assets") }

    /**
     * Null when no row matches; campaign_id is UNIQUE, so at most one row can.
     */
    fun getCampaign(campaignId: String): String? = query("campaign_id = ?", arrayOf(campaignId)).firstOrNull()

    /**
     * Keeps exactly these campaigns.
     */
    fun storeCampaigns(inApps: List<InAppCampaign>) {
        // Every row is removed before the inserts, so afterwards the table holds only inApps; an
        // empty list leaves it empty.
        database.delete(TABLE_INAPP_CAMPAIGNS, null, null)
        inApps.forEach {
            database.insert(TABLE_INAPP_CAMPAIGNS, null, ContentValues().apply {
                // Because campaign_id is UNIQUE, a second campaign with the same id fails to
                // insert without throwing, and the first one stays.
                put("campaign_id", it.campaignId)
                // expiry_time stays unencrypted in its own column so ongoingCampaigns can filter
                // in SQL without decrypting.
                put("expiry_time", it.expiryTime)
                // Only the full campaign JSON is encrypted, as COLUMN_DATA is one of the
                // ENCRYPTED_COLUMNS.
                put(COLUMN_DATA, encryption.encrypt(it.json.toString()))
            })
        }
    }

    /**
     * Reads null when the key is absent, and JSONObject throws on a stored string that is not
     * valid JSON; setting null removes the key.
     */
    var testSession: JSONObject?
        get() = storage.storage.getString(KEY_TEST_SESSION, null)?.let { JSONObject(it) }
        set(value) = if (value == null) storage.storage.remove(KEY_TEST_SESSION) else storage.storage.putString(KEY_TEST_SESSION, value.toString())

    /**
     * Touches only the campaigns table and the test session key; other tables and settings stay as
     * they are.
     */
    fun clearData() {
        database.delete(TABLE_INAPP_CAMPAIGNS, null, null)
        testSession = null
    }

    private companion object {
        const val KEY_TEST_SESSION = "inapp_test_session"
    }
}
