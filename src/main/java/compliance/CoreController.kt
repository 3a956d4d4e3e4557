package compliance

import android.app.Application
import android.content.Context
import app.config.SdkConfigLoader
import app.sdk.model.AttributeModel
import app.sdk.model.Event
import app.sdk.model.SdkInstance
import app.sdk.model.TokenType
import events.Properties
import inapp.triggered.InAppModule
import lifecycle.ApplicationObserver
import utils.ThreadUtils

/**
 * The core's work for one instance: tracking, syncing data and config, tokens, the user and
 * the application's lifecycle. Work that stores or sends runs on the instance's task runner.
 */
class CoreController(private val sdkInstance: SdkInstance) {
    private val tag = "Core_CoreController"

    private var isApplicationSet = false

    val trackingNotifier = TrackingNotifier()

    val permissionHandler = PermissionHandler()

    private val dataHandler = DataHandler()

    private val pushTokenHandler = PushTokenHandler()

    private val userManager = UserManager()

    fun getDataHandler() = dataHandler

    fun getPushTokenHandler() = pushTokenHandler

    fun getUserManager() = userManager

    /**
     * Hands the application's lifecycle to the modules: when the app opens a session starts and
     * the in-app module syncs its campaigns; when it leaves the stored data is synced and the
     * in-app module uploads what it has.
     */
    fun setApplication(application: Application) {
        // Only the first call registers the observer and listener; later calls return.
        synchronized(this) {
            if (isApplicationSet) return
            isApplicationSet = true
        }
        sdkInstance.logger.log { "$tag setApplication() : " }
        ApplicationObserver.register(application)
        ApplicationObserver.addListener { isForeground ->
            if (isForeground) {
                sdkInstance.taskHandler.execute {
                    SdkComponentCache.getAnalyticsController(application, sdkInstance).onAppOpen()
                }
                InAppModule.onAppOpen(application, sdkInstance)
            } else {
                // syncData only queues its work, so it returns before the data is sent.
                syncData(application)
                SdkComponentCache.getInAppController(application, sdkInstance).flush()
                InAppModule.onAppBackground(application, sdkInstance)
            }
        }
    }

    /**
     * Fetches the config when [syncInterval] milliseconds have passed since the last sync, and
     * applies it.
     */
    fun syncRemoteConfig(context: Context, syncInterval: Long) {
        val repository = SdkComponentCache.getApiHandler(context, sdkInstance)
        // Example: with an interval of 3600000 and the last sync 1000000 ms ago, it is not due and
        // returns.
        if (ThreadUtils.currentTimeMillis() - repository.getLastConfigSyncTime() < syncInterval) {
            sdkInstance.logger.log { "$tag syncRemoteConfig() : not due" }
            return
        }
        // The config is reloaded only when the sync reports success; otherwise the current one
        // stays.
        if (repository.syncConfig()) {
            sdkInstance.sdkConfig = SdkConfigLoader().load(context, sdkInstance)
            sdkInstance.logger.log { "$tag syncRemoteConfig() : config synced, ${sdkInstance.sdkConfig.levelSettings}" }
        }
    }

    /**
     * Registers the device if it is not yet, then sends the stored data.
     */
    fun syncData(context: Context) {
        sdkInstance.taskHandler.execute {
            // Nothing is stored or sent while storage and API calls are disabled.
            if (!CoreInternalHelper.instance.isStorageAndApiCallEnabled(context, sdkInstance)) return@execute
            val repository = SdkComponentCache.getApiHandler(context, sdkInstance)
            // Sends only once the device is registered; a failed registration skips the sync.
            if (!repository.isDeviceRegistered() && !repository.registerDevice()) return@execute
            val isSynced = repository.syncData()
            sdkInstance.logger.log { "$tag syncData() : synced: $isSynced" }
        }
    }

    inner class TrackingNotifier {
        /**
         * Tells the instance's listeners of its stored data tracking preference.
         */
        fun notifyChange(context: Context) {
            // The tracking flag's enabled value is passed on as opted-out.
            val isOptedOut = SdkComponentCache.getApiHandler(context, sdkInstance).getDataTrackingFlag().enabled
            SdkComponentCache.getSdkCore(context, sdkInstance).notifyDataTrackingPreferenceChanged(isOptedOut)
        }
    }

    inner class DataHandler {
        /**
         * Stores the event unless data tracking is opted out, and hands it to the in-app module's
         * triggers.
         */
        fun trackEvent(context: Context, eventName: String, properties: Properties) {
            sdkInstance.taskHandler.execute {
                val repository = SdkComponentCache.getApiHandler(context, sdkInstance)
                // Blocked events and opted-out users are neither stored nor passed to in-app
                // triggers.
                if (!canTrack(context) || eventName in sdkInstance.sdkConfig.mapper.blockedEvents) return@execute
                repository.trackEvent(eventName, properties.toJson())
                // Offered to triggered in-apps only after the event is stored.
                InAppModule.getTriggeredInAppHandler(context, sdkInstance)
                    .showTriggeredInAppIfPossible(Event(eventName, properties.toJson()))
            }
        }

        /**
         * Stores the attribute unless data tracking is opted out; syncs it at once when asked.
         */
        fun trackDeviceAttribute(context: Context, attribute: AttributeModel, isBackgroundSyncEnabled: Boolean) {
            sdkInstance.taskHandler.execute {
                if (!canTrack(context)) return@execute
                SdkComponentCache.getApiHandler(context, sdkInstance).trackDeviceAttribute(attribute.name, attribute.value)
                // syncData queues a separate task, after this one has stored the attribute.
                if (isBackgroundSyncEnabled) syncData(context)
            }
        }

        /**
         * True only when storage and API calls are enabled and tracking is not opted out.
         */
        fun canTrack(context: Context): Boolean =
            CoreInternalHelper.instance.isStorageAndApiCallEnabled(context, sdkInstance) &&
                !SdkComponentCache.getApiHandler(context, sdkInstance).getDataTrackingFlag().enabled
    }

    inner class PermissionHandler {
        /**
         * Queues the permission attribute for the repository's next submit, unless its value is
         * the one last tracked and the cached value is not to be ignored.
         */
        fun trackPermissionState(context: Context, attribute: AttributeModel, shouldIgnoreCachedValue: Boolean) {
            // Runs on the caller's thread; only the repository call is queued.
            val cache = SdkComponentCache.getNetworkController(sdkInstance)
            // The cache is checked before canTrack, so an unchanged value returns without that
            // check.
            if (!shouldIgnoreCachedValue && cache.getCachedAttribute(attribute.name) == attribute.value) {
                sdkInstance.logger.log { "$tag trackPermissionState() : ${attribute.name} unchanged" }
                return
            }
            if (!dataHandler.canTrack(context)) return
            val repository = SdkComponentCache.getApiHandler(context, sdkInstance)
            repository.queue { repository.trackDeviceAttribute(attribute.name, attribute.value) }
        }
    }

    inner class PushTokenHandler {
        /**
         * Registers the device again, so that the backend gets the new token.
         */
        fun processToken(context: Context, tokenType: TokenType) {
            sdkInstance.logger.log { "$tag processToken() : $tokenType" }
            // Checked on the caller's thread before anything is queued.
            if (!CoreInternalHelper.instance.isStorageAndApiCallEnabled(context, sdkInstance)) return
            // The device is registered again whatever the token type.
            sdkInstance.taskHandler.execute { SdkComponentCache.getApiHandler(context, sdkInstance).registerDevice() }
        }
    }

    inner class UserManager {
        /**
         * Removes the user's data, so that the next user starts afresh.
         */
        fun logout(context: Context) {
            sdkInstance.logger.log { "$tag logout() : " }
            // The API handler's data is cleared first, then the analytics controller's.
            SdkComponentCache.getApiHandler(context, sdkInstance).clearData()
            SdkComponentCache.getAnalyticsController(context, sdkInstance).clearData()
        }
    }
}
