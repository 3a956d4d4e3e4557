package com.moengage.core.internal.push

import android.content.Context
import app.sdk.model.SdkInstance
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.moengage.pushbase.internal.PushController
import core.PushUtils
import database.MigrationStorage
import local.LocalRepository
import migration.copyTable
import push.PushHelper
import storage2.StorageProvider
import logger.Logger

/**
 * The core's way to the push module.
 */
object PushManager {
    private const val TAG = "Core_PushManager"

    /** Initialises push. */
    fun initialise(context: Context) {
        // The channel is created once per process; later calls return early.
        PushController.getInstance().createNotificationChannel(context)
    }

    /** Handles a push payload for the instance it names. */
    fun processPushPayload(context: Context, payload: Map<String, String>) {
        val bundle = Bundle().apply { payload.forEach { (key, value) -> putString(key, value) } }
        // Prepares the bundle in place before the instance is looked up by its app id.
        PushUtils.preparePayload(bundle)
        // A payload whose app id names no registered instance is logged and dropped.
        val sdkInstance = PushController.getInstance().getSdkInstance(bundle) ?: return Logger.dispatch(2) { "$TAG processPushPayload() : no instance" }
        PushHelper.handlePushPayload(context, bundle, sdkInstance)
    }

    /** Cleans push up after the user is deleted: the app's notifications are removed. */
    fun clearNotifications(context: Context) {
        // Cancels every notification the app posted, not only this SDK's.
        NotificationManagerCompat.from(context).cancelAll()
    }

    /** Clears the instance's push data: its push tokens and stored payloads. */
    fun clearData(context: Context, sdkInstance: SdkInstance) {
        val storage = StorageProvider.getCachedStorage(context, sdkInstance)
        // Both token keys are removed, then every row of the push table is deleted.
        listOf(LocalRepository.KEY_FCM_TOKEN, LocalRepository.KEY_OEM_TOKEN).forEach { storage.storage.remove(it) }
        storage.storageHelper.writableDatabase.delete(MigrationStorage.TABLE_PUSH, null, null)
    }

    /** Copies the instance's push data into the encrypted database. */
    fun migrate(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
        // Copies the push table only.
        copyTable(context, MigrationStorage.TABLE_PUSH, newStorageHelper, oldStorageHelper, oldInstance)
    }
}
