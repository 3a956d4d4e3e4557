/*
 * Stores campaign paths as rows of the trigger paths table: the node tree and the start event as
 * encrypted JSON, while expiry, start, wait and job sit in plain columns, so they can be queried
 * or updated on their own. Reading decrypts the data and rebuilds the nodes through
 * CampaignPathManager, so a node's progress lasts only in the form that buildTriggerCondition
 * writes. The job id counter lives in the key-value storage, not in the table.
 */
package app.trigger.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.sdk.model.Event
import app.sdk.model.SdkInstance
import app.trigger.CampaignPathManager
import app.trigger.model.CampaignModule
import app.trigger.model.CampaignPath
import database.MigrationStorage
import database.MigrationStorage.Companion.COLUMN_DATA
import database.MigrationStorage.Companion.COLUMN_EVENT
import database.MigrationStorage.Companion.TABLE_TRIGGER_PATHS
import org.json.JSONObject
import repository.SdkStorage

/**
 * The campaign paths, kept in the instance's database: the trigger conditions with each node's
 * progress (as CampaignPathManager.buildTriggerCondition writes them), and beside them the
 * expiry, start, wait, job and start event.
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: SdkStorage,
    private val sdkInstance: SdkInstance
) {
    /**
     * A getter, so each use asks the storage helper for the writable database again instead of
     * holding one.
     */
    private val database get() = dataAccessor.storageHelper.writableDatabase
    private val encryption = dataAccessor.encryptedStorageHelper

    fun saveCampaignPath(path: CampaignPath) {
        val values = ContentValues().apply {
            put("campaign_id", path.campaignId)
            put("module", path.module.name)
            put("expiry_time", path.expiryTime)
            put("start_time", path.startTime)
            put("wait_period", path.waitPeriod)
            put("job_id", path.jobId)
            // The start event is kept as JSON with its name and attributes; a path with no event
            // stores null, which toCampaignPath reads back as no event.
            val event = path.event?.let { JSONObject().put("name", it.name).put("attributes", it.attributes) }
            put(COLUMN_EVENT, event?.let { encryption.encrypt(it.toString()) })
            // A new CampaignPathManager turns the nodes, with each one's satisfied flag, into the
            // trigger JSON, which is encrypted as a whole.
            put(COLUMN_DATA, encryption.encrypt(CampaignPathManager(sdkInstance).buildTriggerCondition(path).toString()))
        }
        // With CONFLICT_REPLACE, a row that clashes with an existing one on a unique column
        // replaces it, so the same call serves for both insert and update.
        database.insertWithOnConflict(TABLE_TRIGGER_PATHS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getCampaignPaths(module: CampaignModule): List<CampaignPath> =
        database.query(TABLE_TRIGGER_PATHS, null, "module = ?", arrayOf(module.name), null, null, "_id ASC").use {
            val paths = mutableListOf<CampaignPath>()
            while (it.moveToNext()) paths.add(toCampaignPath(it, module))
            paths
        }

    private fun toCampaignPath(cursor: Cursor, module: CampaignModule): CampaignPath {
        // If the decrypted text is not valid JSON, JSONObject throws, and the whole read for the
        // module fails.
        val trigger = JSONObject(encryption.decrypt(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA))))
        // A null event column means no start event was saved.
        val event = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT))?.let {
            JSONObject(encryption.decrypt(it)).let { json -> Event(json.getString("name"), json.getJSONObject("attributes")) }
        }
        return CampaignPath(
            module = module,
            campaignId = cursor.getString(cursor.getColumnIndexOrThrow("campaign_id")),
            expiryTime = cursor.getLong(cursor.getColumnIndexOrThrow("expiry_time")),
            nodes = CampaignPathManager(sdkInstance).buildCampaignTriggeredPath(trigger),
            startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time")),
            waitPeriod = cursor.getLong(cursor.getColumnIndexOrThrow("wait_period")),
            jobId = cursor.getInt(cursor.getColumnIndexOrThrow("job_id")),
            event = event
        )
    }

    /**
     * Deletes every row with this campaign id, whatever its module.
     */
    fun deleteCampaignPath(campaignId: String) {
        database.delete(TABLE_TRIGGER_PATHS, "campaign_id = ?", arrayOf(campaignId))
    }

    /**
     * Changes only the expiry column; if no row matches, nothing changes.
     */
    fun updateExpiry(campaignId: String, expiryTime: Long) {
        database.update(
            TABLE_TRIGGER_PATHS, ContentValues().apply { put("expiry_time", expiryTime) }, "campaign_id = ?", arrayOf(campaignId)
        )
    }

    fun getScheduledJobIds(module: CampaignModule): List<Int> =
        database.query(TABLE_TRIGGER_PATHS, arrayOf("job_id"), "module = ? AND job_id != ?", arrayOf(module.name, "-1"), null, null, null)
            .use {
                val ids = mutableListOf<Int>()
                while (it.moveToNext()) ids.add(it.getInt(0))
                ids
            }

    /**
     * Removes the module's paths but leaves the job id counter as it is.
     */
    fun deleteAllCampaignPaths(module: CampaignModule) {
        database.delete(TABLE_TRIGGER_PATHS, "module = ?", arrayOf(module.name))
    }

    /**
     * The job id last handed out, -1 before the first.
     */
    fun getNextJobId(): Int = dataAccessor.storage.getLong(KEY_NEXT_JOB_ID, -1).toInt()

    /**
     * Stored as a long and read back with toInt.
     */
    fun saveNextJobId(jobId: Int) = dataAccessor.storage.putLong(KEY_NEXT_JOB_ID, jobId.toLong())

    private companion object {
        const val KEY_NEXT_JOB_ID = "trigger_next_job_id"
    }
}
