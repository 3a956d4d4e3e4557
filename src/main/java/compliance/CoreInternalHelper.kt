package compliance

import android.content.Context
import android.os.Bundle
import app.sdk.model.AttributeModel
import app.sdk.model.AttributeType
import app.sdk.model.CachedData
import app.sdk.model.PushTokens
import app.sdk.model.SdkInstance
import app.sdk.model.SdkStatus
import app.sdk.model.StoredAttribute
import app.sdk.model.TokenType
import authorization.AuthorizationHandler
import com.moengage.core.internal.push.PushManager
import repository.SdkStorage as DataAccessor
import logger.model.DebuggerLogConfig
import events.Properties
import inbox.InboxEntity
import listeners.SdkListener
import org.json.JSONException
import org.json.JSONObject
import push.PushHelper
import storage2.StorageProvider
import trigger.TriggerHandler
import trigger.TriggerPoint
import utils.SdkUtils

/**
 * This class contains the internal apis which were required by the modules.
 */
class CoreInternalHelper private constructor() {

    /**
     * The handler returned here is the cached one from getDeviceController, so it is shared with
     * the ApiManager that getApiHandler builds.
     */
    fun getAuthorizationHandler(context: Context, sdkInstance: SdkInstance): AuthorizationHandler {
        return SdkComponentCache.instance.getDeviceController(context, sdkInstance)
    }

    /**
     * Each getApiHandler call builds the full repository stack the first time an instance id is
     * seen, and reuses the cached one after that.
     */
    fun getUniqueId(context: Context, sdkInstance: SdkInstance): String {
        return SdkComponentCache.instance.getApiHandler(context, sdkInstance).getUniqueId()
    }

    /**
     * Reads the storage provider directly and does not go through SdkComponentCache.
     */
    fun getDataAccessor(context: Context, sdkInstance: SdkInstance): DataAccessor {
        return StorageProvider.getCachedStorage(context, sdkInstance)
    }

    @Throws(JSONException::class)
    fun getDebuggerLogConfig(context: Context, sdkInstance: SdkInstance): DebuggerLogConfig {
        return SdkComponentCache.instance.getApiHandler(context, sdkInstance).getDebuggerLogConfig()
    }

    fun getStoredAttribute(context: Context, sdkInstance: SdkInstance, name: String): StoredAttribute {
        return SdkComponentCache.instance.getApiHandler(context, sdkInstance).getStoredAttribute(name)
    }

    /**
     * Uses the RepositoryCache for the instance. This path takes no Context and touches no
     * storage.
     */
    fun getCachedData(sdkInstance: SdkInstance): CachedData {
        return SdkComponentCache.instance.getNetworkController(sdkInstance).getCachedData()
    }

    fun getSdkStatus(context: Context, sdkInstance: SdkInstance): SdkStatus {
        return SdkComponentCache.instance.getApiHandler(context, sdkInstance).getSdkStatus()
    }

    @Throws(JSONException::class)
    fun getQueryParams(context: Context, sdkInstance: SdkInstance): JSONObject {
        val repository = SdkComponentCache.instance.getApiHandler(context, sdkInstance)
        return repository.getQueryParams(repository.getDevicePreferences(), repository.getSdkStatus(), sdkInstance)
    }

    @Throws(JSONException::class)
    fun getPushTokens(context: Context, sdkInstance: SdkInstance): PushTokens {
        return SdkComponentCache.instance.getApiHandler(context, sdkInstance).getPushTokens()
    }

    fun getUserIdentifier(context: Context, sdkInstance: SdkInstance): String {
        return SdkComponentCache.instance.getApiHandler(context, sdkInstance).getUserIdentifier()
    }

    /**
     * Checks if the module should process its data based on the current state of the SDK.
     *
     * @return `true` if the SDK is enabled and storage and API calls are enabled,
     * `false` otherwise.
     */
    fun isStorageAndApiCallEnabled(context: Context, sdkInstance: SdkInstance): Boolean {
        // Both checks must pass. The storage check runs only when the SDK is enabled, because &&
        // stops at the first false.
        return if (SdkUtils.isSdkEnabled(sdkInstance) && SdkUtils.isStorageEnabled(context, sdkInstance)) {
            true
        } else {
            // The message text says "isStorageAndAPICallEnabled", which does not match the method
            // name. Searching logs by the method name will not find it.
            sdkInstance.logger.log {
                "Core_CoreInternalHelper isStorageAndAPICallEnabled(): Storage and network calls are disabled."
            }
            false
        }
    }

    /**
     * Registers the listener on the given instance and on every other registered instance.
     *
     * @param context Context
     * @param sdkInstance `SdkInstance`
     * @param listener `SdkListener`
     */
    fun registerListener(context: Context, sdkInstance: SdkInstance, listener: SdkListener?) {
        // the instance in which the listener is being set
        SdkComponentCache.instance.getSdkCore(context, sdkInstance).addListener(listener)

        // Only instances registered at the time of this call are covered. An instance registered
        // later will not receive this shared listener.
        val allInstances = SdkInstanceRegistry.getAllInstances().values
        allInstances.forEach {
            // Skips the calling instance, which already received the listener through addListener
            // above, so it is not added a second time as a shared listener.
            if (it.instanceMeta.instanceId == sdkInstance.instanceMeta.instanceId) {
                return@forEach
            } else {
                // getSdkCore creates an SdkCore for any registered instance that does not have one
                // yet, so this loop can build cores as a side effect.
                SdkComponentCache.instance.getSdkCore(context, it).addSharedListener(listener)
            }
        }
    }

    /**
     * Notifies the SDK about a change in the push token of the given type.
     *
     * @param context Context
     * @param sdkInstance `SdkInstance`
     * @param tokenType type of the changed token
     */
    fun notifyTokenChange(context: Context, sdkInstance: SdkInstance, tokenType: TokenType) {
        // The token type is handed to the push token handler of this instance's cached
        // CoreController.
        SdkComponentCache.instance.getCoreController(sdkInstance).getPushTokenHandler()
            .processToken(context, tokenType)
    }

    /**
     * Initialise the push service.
     *
     * @param context Context
     */
    fun initPush(context: Context) {
        // The context is passed to PushManager unchanged. No instance is involved, so this is
        // process-wide.
        PushManager.initialise(context)
    }

    /**
     * Passes the push payload on to the push manager.
     *
     * @param context
     * @param payload push payload
     */
    fun processPushPayload(context: Context, payload: Map<String, String>) {
        // The payload goes to PushManager without being tied to an SdkInstance.
        PushManager.processPushPayload(context, payload)
    }

    /**
     * Handles a push payload for the given instance.
     *
     * @param context Context
     * @param pushPayload push payload
     */
    fun handlePushBundle(context: Context, sdkInstance: SdkInstance, pushPayload: Bundle) {
        PushHelper.handlePushPayload(context, pushPayload, sdkInstance)
    }

    /**
     * Stores whether analytics is enabled.
     *
     * @param enable `true` To enable data tracking
     */
    fun setAnalyticsEnabled(context: Context, sdkInstance: SdkInstance, enable: Boolean) {
        SdkComponentCache.instance.getApiHandler(context, sdkInstance).storeAnalyticsState(enable)
    }

    /**
     * @param debuggerLogConfig debugger log configuration.
     */
    fun setDebuggerLogConfig(context: Context, sdkInstance: SdkInstance, debuggerLogConfig: DebuggerLogConfig) {
        SdkComponentCache.instance.getApiHandler(context, sdkInstance).storeDebuggerLogConfig(debuggerLogConfig)
    }

    fun setSessionTracking(context: Context, sdkInstance: SdkInstance, enable: Boolean) {
        SdkComponentCache.instance.getApiHandler(context, sdkInstance).setSessionTrackingEnabled(enable)
    }

    /**
     * Save the inbox payload in the inbox storage.
     */
    fun insertInboxEntity(context: Context, sdkInstance: SdkInstance, inboxEntity: InboxEntity): Long {
        return SdkComponentCache.instance.getApiHandler(context, sdkInstance).storeInboxEntity(inboxEntity)
    }

    /**
     * Save a key-token pair for internal purpose.
     *
     * @param context: Android context
     * @param sdkInstance: SdkInstance for which the token is to be stored.
     * @param key key
     * @param token token
     */
    fun storeToken(context: Context, sdkInstance: SdkInstance, key: String, token: String) {
        SdkComponentCache.instance.getApiHandler(context, sdkInstance).storePushToken(key, token)
    }

    /**
     * Asks the core module to sync its data.
     *
     * @param context [Context]
     */
    fun scheduleBatchSync(context: Context, sdkInstance: SdkInstance) {
        SdkComponentCache.instance.getCoreController(sdkInstance).syncData(context)
    }

    /**
     * Trigger a point for in-app campaign.
     *
     * @param context [Context]
     * @param sdkInstance [SdkInstance]
     * @param triggerPoint [TriggerPoint]
     */
    fun triggerInApp(context: Context, sdkInstance: SdkInstance, triggerPoint: TriggerPoint) {
        TriggerHandler.onTrigger(context, sdkInstance, triggerPoint)
    }

    /**
     * To add an attribute for the device.
     *
     * @param context [Context]
     * @param attributeName Name of the attribute
     * @param attributeValue Value of the attribute
     * @param isBackgroundSyncEnabled Sync background device attribute
     */
    fun addDeviceAttribute(
        context: Context,
        attributeName: String,
        attributeValue: Any,
        sdkInstance: SdkInstance,
        isBackgroundSyncEnabled: Boolean = false
    ) {
        // The attribute is always wrapped as AttributeType.DEVICE, whatever its name. Background
        // sync stays off unless the caller asks for it.
        SdkComponentCache.instance.getCoreController(sdkInstance)
            .getDataHandler()
            .trackDeviceAttribute(
                context,
                AttributeModel(attributeName, attributeValue, AttributeType.DEVICE),
                isBackgroundSyncEnabled
            )
    }

    /**
     * Tracks an event.
     *
     * @param context [Context]
     * @param sdkInstance [SdkInstance]
     * @param eventName Name of the event.
     * @param properties event properties
     */
    fun trackEvent(
        context: Context,
        sdkInstance: SdkInstance,
        eventName: String,
        properties: Properties
    ) {
        SdkComponentCache.instance.getCoreController(sdkInstance).getDataHandler()
            .trackEvent(context, eventName, properties)
    }

    /**
     * Refreshes the cached SdkCore, and creates one first if this instance has none yet.
     */
    fun refreshSdkCore(context: Context, sdkInstance: SdkInstance) {
        SdkComponentCache.instance.getSdkCore(context, sdkInstance).refresh()
    }

    companion object {
        val instance = CoreInternalHelper()
    }
}
