/*
 * Keeps an instance's settings and tracked data through LocalRepository, and sends config, device,
 * report, deletion and log requests through ApiManagerImpl. Most accessors map one key to one
 * stored value, with a default chosen per key. Every request is built from queryParams, which
 * reads the unique id, push token, SDK status and opt-out flag afresh each time. Tracked
 * attributes also go into the network controller's in-memory cache, which clearData empties along
 * with storage. Work given to queue runs only once submit hands it to an executor.
 */
package repository

import android.os.Build
import app.api.ApiManagerImpl
import app.sdk.model.PushTokens
import app.sdk.model.SdkInstance
import app.sdk.model.SdkStatus
import app.sdk.model.StoredAttribute
import app.sdk.model.SuccessResult
import app.utils.BatchIdProvider
import compliance.SdkComponentCache
import events.TrackingFlag
import inbox.InboxEntity
import local.LocalRepository
import local.LocalRepository.Companion.KEY_ANALYTICS_ENABLED
import local.LocalRepository.Companion.KEY_DATA_TRACKING_OPTED_OUT
import local.LocalRepository.Companion.KEY_DEVICE_REGISTERED
import local.LocalRepository.Companion.KEY_FCM_TOKEN
import local.LocalRepository.Companion.KEY_LAST_CONFIG_SYNC
import local.LocalRepository.Companion.KEY_NETWORK_ENCRYPTION_KEY
import local.LocalRepository.Companion.KEY_OEM_TOKEN
import local.LocalRepository.Companion.KEY_REMOTE_CONFIG
import local.LocalRepository.Companion.KEY_SESSION_TRACKING_ENABLED
import local.LocalRepository.Companion.KEY_UNIQUE_ID
import local.LocalRepository.Companion.KEY_UPDATE_LOG_CONFIG
import local.LocalRepository.Companion.KEY_USER_IDENTIFIER
import logger.model.DebuggerLogConfig
import logger.model.LogRecord
import meta.RequestMeta
import model.DevicePreferences
import model.UserDeletionData
import org.json.JSONArray
import org.json.JSONObject
import requests.ConfigApiRequest
import requests.DeleteUserRequest
import requests.DeviceAddRequest
import requests.LogRequest
import requests.QueryParams
import requests.ReportAddRequest
import utils.SdkUtils
import utils.ThreadUtils
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

/**
 * An instance's core data: what it stores ([local]) and what it sends to the backend
 * ([remote]).
 */
class CoreRepository internal constructor(
    private val remote: ApiManagerImpl,
    private val local: LocalRepository,
    private val sdkInstance: SdkInstance
) {
    private val tag = "Core_CoreRepository"

    /**
     * Looked up on each access rather than held, so it follows whatever SdkComponentCache returns
     * at that moment.
     */
    private val cache get() = SdkComponentCache.getNetworkController(sdkInstance)

    /**
     * A concurrent queue, so queue may add from any thread while submit's task drains it.
     */
    private val queuedWork = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * The debugger log state.
     */
    var syncState: DebuggerLogConfig
        get() = local.getDebuggerLogConfig()
        set(value) = local.storeDebuggerLogConfig(value)

    /**
     * False until the flag has been stored.
     */
    val shouldUpdateLogConfig: Boolean
        get() = local.getBoolean(KEY_UPDATE_LOG_CONFIG, false)

    /**
     * networkKey reads this key for every request.
     */
    fun setEncryptionKey(key: String) = local.putString(KEY_NETWORK_ENCRYPTION_KEY, key)

    fun getSdkStatus(): SdkStatus = local.getSdkStatus()

    fun setSdkStatus(status: SdkStatus) = local.storeSdkStatus(status)

    /**
     * Reads the stored status on each call.
     */
    fun getSdkEnabledFlag() = TrackingFlag(getSdkStatus().isEnabled)

    /**
     * Enabled while data tracking is opted out.
     */
    fun getDataTrackingFlag() = TrackingFlag(local.getBoolean(KEY_DATA_TRACKING_OPTED_OUT, false))

    /**
     * The stored flag means opted out, so setDataTrackingEnabled(true) stores false.
     */
    fun setDataTrackingState(isOptedOut: Boolean) = local.putBoolean(KEY_DATA_TRACKING_OPTED_OUT, isOptedOut)

    fun setDataTrackingEnabled(isEnabled: Boolean) = setDataTrackingState(!isEnabled)

    fun storeAnalyticsState(isEnabled: Boolean) = local.putBoolean(KEY_ANALYTICS_ENABLED, isEnabled)

    /**
     * Analytics and session tracking count as enabled when never stored, while the opt-out flag
     * defaults to false.
     */
    fun isAnalyticsEnabled() = local.getBoolean(KEY_ANALYTICS_ENABLED, true)

    fun setSessionTrackingEnabled(isEnabled: Boolean) = local.putBoolean(KEY_SESSION_TRACKING_ENABLED, isEnabled)

    fun isSessionTrackingEnabled() = local.getBoolean(KEY_SESSION_TRACKING_ENABLED, true)

    fun getDebuggerLogConfig() = syncState

    fun storeDebuggerLogConfig(config: DebuggerLogConfig) {
        syncState = config
    }

    /**
     * The stored unique id, made and stored the first time it is asked for.
     */
    @Synchronized
    fun getUniqueId(): String {
        // The first call stores a random UUID, and later calls return it. @Synchronized stops two
        // first calls on this repository from storing two different ids.
        val uniqueId = local.getString(KEY_UNIQUE_ID) ?: UUID.randomUUID().toString().also {
            local.putString(KEY_UNIQUE_ID, it)
        }
        // Each read refills the cached id, which clearData sets back to null.
        cache.uniqueId = uniqueId
        return uniqueId
    }

    fun getUserIdentifier(): String = local.getString(KEY_USER_IDENTIFIER) ?: ""

    fun storePushToken(key: String, token: String) = local.putString(key, token)

    /**
     * A missing token reads as "" rather than null.
     */
    fun getPushTokens() = PushTokens(local.getString(KEY_FCM_TOKEN) ?: "", local.getString(KEY_OEM_TOKEN) ?: "")

    /**
     * An attribute never stored comes back with an empty value and -1.
     */
    fun getStoredAttribute(name: String): StoredAttribute = local.getAttribute(name) ?: StoredAttribute(name, "", -1)

    fun storeInboxEntity(inboxEntity: InboxEntity): Long = local.storeInboxEntity(inboxEntity)

    fun getDevicePreferences() = DevicePreferences(getDataTrackingFlag().enabled)

    /**
     * Calls getUniqueId, so building params creates and stores the id on first use; e_t_p is the
     * inverse of devicePreferences.encrypted.
     */
    fun getQueryParams(devicePreferences: DevicePreferences, sdkStatus: SdkStatus, sdkInstance: SdkInstance): JSONObject =
        JSONObject()
            .put("app_id", sdkInstance.instanceMeta.instanceId)
            .put("unique_id", getUniqueId())
            .put("sdk_ver", SdkUtils.getSdkVersion())
            .put("os", "ANDROID")
            .put("e_t_p", !devicePreferences.encrypted)
            .put("sdk_enabled", sdkStatus.isEnabled)
            .put("push_id", getPushTokens().fcmToken)

    /**
     * Built afresh on each call, so every request carries the current status and token.
     */
    private fun queryParams() = getQueryParams(getDevicePreferences(), getSdkStatus(), sdkInstance)

    /**
     * Null until setEncryptionKey has stored a key.
     */
    private fun networkKey() = local.getString(KEY_NETWORK_ENCRYPTION_KEY)

    fun trackEvent(name: String, attributes: JSONObject) {
        // Each event is stored as a data point with its time, and syncData sends it later.
        local.addDataPoint(
            JSONObject().put("name", name).put("attributes", attributes).put("time", ThreadUtils.currentTime())
        )
    }

    /**
     * Stores the attribute and queues it to be sent as an event.
     */
    fun trackDeviceAttribute(name: String, value: Any) {
        // Stored as text and cached with its original type, then tracked as a DEVICE_ATTRIBUTE
        // event; the cache keeps only the last value per name.
        local.storeAttribute(name, value.toString())
        cache.cacheAttribute(name, value)
        trackEvent("DEVICE_ATTRIBUTE", JSONObject().put(name, value))
    }

    /**
     * Queues work for [submit].
     */
    fun queue(work: () -> Unit) {
        queuedWork.add(work)
    }

    /**
     * Runs the queued work on [executor].
     */
    fun submit(executor: Executor) {
        // One task drains the whole queue, and work added while it runs is picked up by the same
        // loop.
        executor.execute {
            while (true) {
                val work = queuedWork.poll() ?: break
                // A failing piece of work is logged and skipped, so the rest still runs.
                try {
                    work()
                } catch (throwable: Throwable) {
                    sdkInstance.logger.log(1, throwable) { "$tag submit() : " }
                }
            }
        }
    }

    /**
     * Removes the user's data and what is cached of it.
     */
    fun clearData() {
        // Storage is cleared first, then the cache; the cached unique id stays null until
        // getUniqueId runs again.
        local.clearUserData()
        cache.clear()
    }

    fun getRemoteConfig(): String? = local.getString(KEY_REMOTE_CONFIG)

    fun getLastConfigSyncTime() = local.getLong(KEY_LAST_CONFIG_SYNC, 0)

    /**
     * Fetches the config and stores it; true when it came.
     */
    fun syncConfig(): Boolean {
        // No integrations are sent with the config request.
        val result = remote.configApi(
            ConfigApiRequest(
                sdkInstance.instanceMeta.instanceId, networkKey(),
                ConfigApiRequest.Meta(QueryParams(queryParams())), emptyList()
            )
        )
        // Any other result, such as the ValueHolder an error gives, leaves the stored config and
        // sync time unchanged.
        if (result !is SuccessResult) return false
        // The cast throws if the success data is not a String.
        local.putString(KEY_REMOTE_CONFIG, result.data as String)
        local.putLong(KEY_LAST_CONFIG_SYNC, ThreadUtils.currentTimeMillis())
        return true
    }

    fun isDeviceRegistered() = local.getBoolean(KEY_DEVICE_REGISTERED, false)

    /**
     * Registers the device, with its push tokens, with the backend; true when it was accepted.
     */
    fun registerDevice(): Boolean {
        val queryParams = queryParams()
        // os_ver is the numeric API level.
        val deviceInfo = JSONObject().put("model", Build.MODEL).put("os_ver", Build.VERSION.SDK_INT)
        // Each call sends a fresh request id.
        val isRegistered = remote.addDevice(
            DeviceAddRequest(
                sdkInstance.instanceMeta.instanceId, networkKey(), UUID.randomUUID().toString(),
                DeviceAddRequest.Meta(
                    deviceInfo,
                    RequestMeta(BatchIdProvider.batchId, ThreadUtils.currentTime(), getDevicePreferences(), emptyList()),
                    queryParams
                )
            )
        )
        // Stored even when false, so a refused attempt marks the device as unregistered.
        local.putBoolean(KEY_DEVICE_REGISTERED, isRegistered)
        return isRegistered
    }

    /**
     * Sends the stored data points in batches of [BATCH_SIZE], removing each batch the backend
     * accepts; stops at the first batch it refuses.
     */
    fun syncData(): Boolean {
        while (true) {
            // Values are sent as viewsInfo, and keys are what deleteDataPoints removes.
            val dataPoints = local.getDataPoints(BATCH_SIZE)
            // An empty store counts as success, on the first pass too.
            if (dataPoints.isEmpty()) return true
            // The same id goes in the body's MOE-REQUEST-ID and in the request itself.
            val requestId = UUID.randomUUID().toString()
            val batch = JSONObject()
                .put("viewsInfo", JSONArray(dataPoints.values))
                .put("meta", JSONObject().put("bid", BatchIdProvider.batchId).put("request_time", ThreadUtils.currentTime()))
                .put("MOE-REQUEST-ID", requestId)
            val response = remote.addReport(
                ReportAddRequest(
                    sdkInstance.instanceMeta.instanceId, networkKey(), requestId,
                    ReportAddRequest.Meta(batch, queryParams()), ReportAddRequest.RequestConfig(false),
                    shouldCloseConnectionAfterRequest = false, isIntegration = false
                )
            )
            // A refused batch stays stored for the next call, while batches accepted earlier are
            // already gone. For example, with 250 points and a failing third batch, 200 are
            // deleted and 50 remain.
            if (!response.isSuccess) return false
            local.deleteDataPoints(dataPoints.keys)
        }
    }

    /**
     * Returns the id it asked to delete with whether the backend accepted it; local data is left
     * as it is.
     */
    fun deleteUser(): UserDeletionData {
        val uniqueId = getUniqueId()
        val response = remote.deleteUser(
            DeleteUserRequest(networkKey(), DeleteUserRequest.Meta(UUID.randomUUID().toString(), uniqueId, queryParams()))
        )
        return UserDeletionData(uniqueId, response.isSuccess)
    }

    fun sendLogs(logs: List<LogRecord>) {
        // The result of the send is not checked.
        remote.sendLog(LogRequest(sdkInstance.instanceMeta.instanceId, networkKey(), QueryParams(queryParams()), logs))
    }

    private companion object {
        /**
         * The most data points sent in one report request.
         */
        const val BATCH_SIZE = 100
    }
}
