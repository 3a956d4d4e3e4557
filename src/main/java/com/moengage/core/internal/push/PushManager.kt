package com.moengage.core.internal.push

import android.content.Context
import app.sdk.model.SdkInstance
import database.MigrationStorage
import logger.Logger

/**
 * The core's way to the push module, which this build does not hold yet: each call says so in
 * the log.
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

    /** Cleans push up after the user is deleted. */
    fun o(context: Context) {
        Logger.dispatch(2) { "$TAG onUserDeleted() : push module not available" }
    }

    /** Clears the instance's push data. */
    fun a(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(2) { "$TAG clearData() : push module not available" }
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
