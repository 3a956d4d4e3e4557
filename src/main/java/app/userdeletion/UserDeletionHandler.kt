/*
 * Deletes the registered user for one SDK instance. Local data is first flushed and reset, then
 * the delete-user API is called, and only a successful response leads to clearing stored data,
 * clearing notifications and logging out. deleteUser runs this whole sequence under the handler's
 * lock, and a volatile flag marks the run so isDeletionInProgress can report it to other threads.
 * Unless the SDK is disabled, the user is unregistered or a run is already marked, the outcome is
 * posted to the listener on the main thread, and any thrown error becomes a failure record.
 */
package app.userdeletion

import analytics.AnalyticsDataCleaner
import android.content.Context
import app.sdk.model.SdkInstance
import callback.UserDeletionListener
import com.moengage.core.internal.push.PushManager
import compliance.SdkComponentCache
import datareset.DataResetHandler
import datareset.DataResetReason
import executor.ExecutorManager
import inapp.InAppDataCleaner
import interaction.InteractionDataCleaner
import messaging.MessageDataCleaner
import model.UserDeletionData
import storage2.StorageDataHandler
import utils.SdkUtils

internal class UserDeletionHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_UserDeletionHandler"
    /**
     * Volatile so isDeletionInProgress() sees the latest value from any thread without taking the
     * lock that deleteUser holds.
     */
    @Volatile
    private var isDeletionInProgress = false

    /**
     * Synchronized on this handler, so a second call waits for the first to finish instead of
     * running alongside it.
     */
    @Synchronized
    fun deleteUser(context: Context, listener: UserDeletionListener) {
        try {
            sdkInstance.logger.log { "$tag deleteUser(): User Deletion process started" }
            // Returning here, or at the in-progress check, posts nothing, so the listener is not
            // called in these cases.
            if (!SdkUtils.isSdkEnabled(context, sdkInstance) || !SdkUtils.isUserRegistered(context, sdkInstance)) {
                sdkInstance.logger.log { "$tag deleteUser(): SDK is disabled / User Not Registered" }
                return
            }

            if (isDeletionInProgress) {
                sdkInstance.logger.log {
                    "$tag deleteUser(): User deletion is already in progress, discarding this request"
                }
                return
            }

            updateDeletionInProgress(true)
            // The reset and flush run before the API call, whatever its result; their own errors
            // are logged and swallowed inside.
            flushAndResetData(context)
            // An exception from the API call skips everything below and lands in the catch block,
            // which reports failure.
            val userDeletionData = callDeleteUserApi(context)
            if (userDeletionData.isSuccessful) {
                sdkInstance.logger.log {
                    "deleteUser(): User Deletion is Successful, Clearing User Data "
                }
                // clearData swallows its own errors, so notifications are still cleared and logout
                // still runs if a cleaner throws.
                clearData(context)
                PushManager.clearNotifications(context)
                SdkComponentCache.getCoreController(sdkInstance).getUserManager().logout(context)
            } else {
                sdkInstance.logger.log(1) { "deleteUser(): User Deletion Failed" }
            }
            // The flag is cleared before posting, so isDeletionInProgress() already reads false
            // when the listener runs.
            updateDeletionInProgress(false)
            // The listener receives the API result whether isSuccessful is true or false.
            ExecutorManager.mainThreadHandler.post { notifySuccess(listener, userDeletionData) }
        } catch (e: Throwable) {
            // Any case if we recieve exception, need to reset the flag
            sdkInstance.logger.log(1, e) { "$tag deleteUser(): " }
            updateDeletionInProgress(false)
            // The failure result carries the SDK unique id with success set to false.
            val data = UserDeletionData(
                SdkUtils.getUniqueId(sdkInstance = sdkInstance),
                false
            )
            ExecutorManager.mainThreadHandler.post {
                notifyFailure(listener, data)
            }
        }
    }

    /**
     * An exception from one cleaner skips the cleaners after it but is only logged, not rethrown.
     */
    private fun clearData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag clearData(): Clearing User Data" }
            SdkComponentCache.getApiHandler(context, sdkInstance).clearData()
            StorageDataHandler(context, sdkInstance).clearData()
            AnalyticsDataCleaner.clearData(context, sdkInstance)
            MessageDataCleaner.clearData(context, sdkInstance)
            PushManager.clearData(context, sdkInstance)
            InAppDataCleaner.clearData(context, sdkInstance)
            InteractionDataCleaner.clearData(context, sdkInstance)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag clearData(): " }
        }
    }

    private fun flushAndResetData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag flushAndResetData(): Flushing and Resetting User Data" }
            DataResetHandler.reset(context, sdkInstance, DataResetReason.DELETE_USER)
            AnalyticsDataCleaner.flushData(context, sdkInstance)
            MessageDataCleaner.flushData(context, sdkInstance)
            // The push, in-app and interaction cleaners also run in clearData, so they run twice
            // when deletion succeeds.
            PushManager.clearData(context, sdkInstance)
            InAppDataCleaner.clearData(context, sdkInstance)
            InteractionDataCleaner.clearData(context, sdkInstance)
            SdkComponentCache.getSdkCore(context, sdkInstance).resetData()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag flushAndResetData(): " }
        }
    }

    private fun callDeleteUserApi(context: Context): UserDeletionData {
        sdkInstance.logger.log { "$tag deleteUser(): Calling Delete User API" }
        return SdkComponentCache.getApiHandler(context, sdkInstance).deleteUser()
    }

    /**
     * Reads the volatile flag without the lock, so it can be called while deleteUser is running.
     */
    fun isDeletionInProgress(): Boolean {
        return isDeletionInProgress
    }

    private fun updateDeletionInProgress(value: Boolean) {
        sdkInstance.logger.log { "updateUserDeletionInProgressState(): State - $value" }
        isDeletionInProgress = value
    }

    private fun notifySuccess(
        listener: UserDeletionListener,
        userDeletionData: UserDeletionData
    ) {
        listener.onResult(userDeletionData)
    }

    private fun notifyFailure(listener: UserDeletionListener, data: UserDeletionData) {
        listener.onResult(data)
    }
}
