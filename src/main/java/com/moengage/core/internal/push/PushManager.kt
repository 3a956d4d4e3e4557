package com.moengage.core.internal.push

import android.content.Context
import app.sdk.model.SdkInstance
import androidx.core.app.NotificationManagerCompat
import database.MigrationStorage
import local.LocalRepository
import storage2.StorageProvider
import logger.Logger

/**
 * The core's way to the push module. Initialising push, handling payloads and migrating push
 * data need the push module, which this build does not hold yet: those calls say so in the log.
 */
object PushManager {
    private const val TAG = "Core_PushManager"

    /** Initialises push. */
    fun k(context: Context) {
        Logger.dispatch(2) { "$TAG initPush() : push module not available" }
    }

    /** Handles a push payload. */
    fun p(context: Context, payload: Map<String, String>) {
        Logger.dispatch(2) { "$TAG processPushPayload() : push module not available" }
    }

    /** Cleans push up after the user is deleted: the app's notifications are removed. */
    fun o(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }

    /** Clears the instance's push data: its push tokens. */
    fun a(context: Context, sdkInstance: SdkInstance) {
        val settings = StorageProvider.getCachedStorage(context, sdkInstance).storage
        listOf(LocalRepository.KEY_FCM_TOKEN, LocalRepository.KEY_OEM_TOKEN).forEach { settings.remove(it) }
    }

    /** Copies the instance's push data into the encrypted database. */
    fun migrate(
        context: Context,
        newInstance: SdkInstance,
        oldInstance: SdkInstance,
        newStorageHelper: MigrationStorage,
        oldStorageHelper: MigrationStorage
    ) {
        oldInstance.logger.log(2) { "$TAG migrate() : push module not available" }
    }
}
