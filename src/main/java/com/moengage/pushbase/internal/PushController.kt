package com.moengage.pushbase.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.sdk.model.SdkInstance
import compliance.SdkInstanceRegistry
import core.PushUtils
import database.MigrationStorage
import org.json.JSONObject
import push.model.CampaignPayload
import push.richpush.NotificationData
import richpush.PushActionHelper
import richpush.RichPushHandlerCache
import storage2.StorageProvider
import utils.ThreadUtils

/**
 * The push module: it keeps each instance's push payloads in the instance's database and shows
 * them as notifications.
 */
class PushController private constructor() {
    private val tag = "PushBase_8.1.0_PushController"

    /**
     * Sets up what notifications need, once per process: the notification channel.
     */
    fun createNotificationChannel(context: Context) {
        // Checked and set under the companion's lock, so only one call per process goes on to
        // create the channel.
        synchronized(Companion) {
            if (isChannelCreated) return
            isChannelCreated = true
        }
        // Channels exist from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    /**
     * The registered instance the payload is for, by its app id.
     */
    fun getSdkInstance(payload: Bundle): SdkInstance? =
        payload.getString(PushUtils.KEY_APP_ID)?.let { SdkInstanceRegistry.getAllInstances()[it] }

    /**
     * The stored payload of the campaign, or null.
     */
    fun getStoredPayload(context: Context, sdkInstance: SdkInstance, campaignId: String): Bundle? {
        val storage = StorageProvider.getCachedStorage(context, sdkInstance)
        return storage.storageHelper.writableDatabase.query(
            MigrationStorage.TABLE_PUSH, arrayOf(MigrationStorage.COLUMN_DATA), "campaign_id = ?", arrayOf(campaignId),
            null, null, null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val json = JSONObject(storage.encryptedStorageHelper.decrypt(cursor.getString(0)))
            // Every value comes back as a string, whatever type it had in the original bundle.
            Bundle().apply { json.keys().forEach { putString(it, json.optString(it)) } }
        }
    }

    /**
     * Stores the payload for its instance and shows it: its title and message, posted under the
     * campaign's tag, with what its rich push part asks for. A payload without a campaign id is
     * not a campaign, and a re-posted one ("moe_re_notify") does not alert again.
     */
    fun showNotification(context: Context, payload: Bundle) {
        // A payload for no registered instance is dropped without a log.
        val sdkInstance = getSdkInstance(payload) ?: return
        val campaign = CampaignPayload(payload)
        if (campaign.campaignId.isBlank()) return sdkInstance.logger.log { "$tag showNotification() : not a campaign" }
        sdkInstance.logger.log { "$tag showNotification() : showing ${campaign.campaignId}" }
        // The first showing's time is kept, so a re-posted payload keeps its original shown time.
        if (payload.getString(KEY_SHOWN_TIME) == null) payload.putString(KEY_SHOWN_TIME, ThreadUtils.currentTimeMillis().toString())
        // Stored before posting, so the stored copy already holds the shown time.
        store(context, sdkInstance, payload)
        // Makes sure the channel exists even when initialise never ran.
        createNotificationChannel(context)
        // Opens the app's launch activity, or an empty intent when it has none; the payload
        // travels as extras.
        val clickIntent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .putExtras(payload)
        // The request code is the campaign id's hash, so each campaign gets its own PendingIntent
        // and FLAG_UPDATE_CURRENT refreshes its extras; a re-notify payload updates without
        // alerting.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(campaign.title)
            .setContentText(campaign.message)
            .setAutoCancel(true)
            .setOnlyAlertOnce(payload.getBoolean("moe_re_notify", false))
            .setContentIntent(
                PendingIntent.getActivity(
                    context, campaign.campaignId.hashCode(), clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        // Runs before build(), so whatever the handler sets on the builder is posted.
        val state = RichPushHandlerCache.getHandler(sdkInstance)
            .createHandler(context, NotificationData(campaign, builder, clickIntent))
        sdkInstance.logger.log { "$tag showNotification() : rich push state $state" }
        // The tag with one fixed id gives one notification per campaign id: a repeat replaces the
        // earlier one.
        NotificationManagerCompat.from(context).notify(PushPayloadUtils.getNotificationTag(payload), PushActionHelper.NOTIFICATION_ID, builder.build())
    }

    private fun store(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
        val storage = StorageProvider.getCachedStorage(context, sdkInstance)
        val json = JSONObject()
        // Values are stored as strings; a null value drops its key, as JSONObject.put with null
        // removes it.
        payload.keySet().forEach { json.put(it, payload.get(it)?.toString()) }
        storage.storageHelper.writableDatabase.insertWithOnConflict(
            MigrationStorage.TABLE_PUSH, null, ContentValues().apply {
                put("campaign_id", CampaignPayload(payload).campaignId)
                // The time the payload was stored, apart from the first shown time.
                put("time", ThreadUtils.currentTimeMillis())
                put(MigrationStorage.COLUMN_DATA, storage.encryptedStorageHelper.encrypt(json.toString()))
            }, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    companion object {
        const val CHANNEL_ID = "moe_default_channel"

        /** The time the notification was first shown, kept with its payload. */
        const val KEY_SHOWN_TIME = "moe_shown_time"

        /**
         * The single instance for the process, made when the companion loads.
         */
        private val instance = PushController()

        /**
         * Process-wide; read and written only under the companion's lock.
         */
        private var isChannelCreated = false

        fun getInstance(): PushController = instance
    }
}
