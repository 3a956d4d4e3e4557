/*
 * Carries out the SDK's privacy and on/off switches: turning the whole SDK on or off, turning data
 * tracking on or off, and queuing stored-flag writes for analytics and tracking. Public methods
 * first read the current flag through the cached API handler. They then write the new state
 * through updateFeatureStatus or updateDataTrackingState, and where data must go they call
 * applyCompliance, which does the wiping on the SDK's task handler. Storage writes are gated by
 * CoreInternalHelper's storage-and-API check. The schedule methods test that check only when their
 * queued task runs.
 */
package compliance

import android.content.Context
import app.sdk.model.ComplianceType
import app.sdk.model.SdkInstance
import app.sdk.model.SdkStatus
import config2.TrackingConfig
import types.SdkState
import storage2.StorageUtils

class ComplianceHelper(private val sdkInstance: SdkInstance) {

    /**
     * Prefix put in front of each log message this class writes.
     */
    private val tag = "Core_ComplianceHelper"

    /**
     * Work runs on sdkInstance.taskHandler, so this returns before anything is cleared. API
     * handler data is cleared first, then the SDK core is disabled for every type except GDPR,
     * then storage is cleared. A throw at any step skips the later ones and is only logged. For
     * example, disableDataTracking passes GDPR, so the core stays enabled, while disableSdk passes
     * OTHER, so the core is disabled too.
     */
    fun applyCompliance(context: Context, complianceType: ComplianceType) {
        sdkInstance.taskHandler.execute {
            try {
                sdkInstance.logger.log { "$tag clearData() : " }
                SdkComponentCache.getApiHandler(context, sdkInstance).clearData()
                if (complianceType != ComplianceType.GDPR) {
                    SdkComponentCache.getSdkCore(context, sdkInstance).disable()
                }
                StorageUtils.clearStorage(context, sdkInstance)
            }catch (e: Throwable){
                sdkInstance.logger.log(1, e) {"$tag clearData() : "}
            }
        }
    }

    fun disableSdk(context: Context, shouldScheduleDisable: Boolean = true) {
        try {
            sdkInstance.logger.log { "$tag disableSdk(): isAsyncOperation: $shouldScheduleDisable" }
            // An early return when the flag already reads disabled means repeated calls do not
            // write status or wipe data again.
            if (!SdkComponentCache.getApiHandler(context, sdkInstance).getSdkEnabledFlag().enabled) {
                sdkInstance.logger.log { "$tag disableSdk(): SDK Already Disabled" }
                return
            }
            // The status write is queued on the task handler when shouldScheduleDisable is true,
            // and done inline when it is false.
            updateFeatureStatus(context, SdkStatus(false), shouldScheduleDisable)
            applyCompliance(context, ComplianceType.OTHER)
        }catch (e: Throwable){
            sdkInstance.logger.log(1, e) {"$tag disableSdk() : "}
        }
    }

    /**
     * Mirrors disableSdk but clears no data. The core is enabled before the enabled status is
     * written, and nothing happens when the flag already reads enabled.
     */
    fun enableSdk(context: Context, shouldScheduleEnable: Boolean = true) {
        try {
            sdkInstance.logger.log { "$tag enableSdk(): isAsyncOperation: $shouldScheduleEnable" }
            if (SdkComponentCache.getApiHandler(context, sdkInstance).getSdkEnabledFlag().enabled) {
                sdkInstance.logger.log { "$tag enableSdk(): SDK Already Enabled" }
                return
            }
            SdkComponentCache.getSdkCore(context, sdkInstance).enable()
            updateFeatureStatus(context, SdkStatus(true), shouldScheduleEnable)
        }catch (e: Throwable){
            sdkInstance.logger.log(1, e) {"$tag enableSdk() : "}
        }
    }

    fun disableDataTracking(context: Context){
        try{
            sdkInstance.logger.log { "$tag disableDataTracking() : " }
            // Read before the write, so the notification check below compares against the old
            // value.
            val currentState=SdkComponentCache.getApiHandler(context,sdkInstance).getDataTrackingFlag().enabled
            // Note that disabling writes true. For example, if the flag was false and the gate
            // allows the write, currentState is false and isUpdated is true, so listeners are
            // notified. If the flag was already true, no notification goes out.
            val isUpdated=updateDataTrackingState(context,true)
            // Runs even when isUpdated is false, so the config change and the GDPR wipe do not
            // depend on the storage gate.
            updateInstanceConfig(context)
            applyCompliance(context, ComplianceType.GDPR)
            // Listeners are told only when the stored preference actually changes
            if(!currentState && isUpdated) notifyDataTrackingPreferenceChange(context,sdkInstance)
        }catch (e: Throwable){
            sdkInstance.logger.log(1, e) {"$tag disableDataTracking() : "}
        }
    }

    /**
     * Writes false and notifies only if the flag read true beforehand and the write went through.
     * Unlike disableDataTracking, it leaves instance config untouched and wipes nothing.
     */
    fun enableDataTracking(context: Context){
        try {
            sdkInstance.logger.log { "$tag enableDataTracking() : " }
            val currentState=SdkComponentCache.getApiHandler(context,sdkInstance).getDataTrackingFlag().enabled
            val isUpdated=updateDataTrackingState(context,false)
            if(currentState && isUpdated) notifyDataTrackingPreferenceChange(context,sdkInstance)
        }catch (e: Throwable){
            sdkInstance.logger.log(1, e) {"$tag enableDataTracking() : "}
        }
    }

    /**
     * The storage gate is checked when the queued task runs, not at call time. If the gate fails,
     * the task does nothing and the caller is not told.
     */
    fun scheduleDisableDataTracking(context: Context){
        sdkInstance.taskHandler.execute {
            if(CoreInternalHelper.instance.isStorageAndApiCallEnabled(context,sdkInstance)){
                SdkComponentCache.getApiHandler(context,sdkInstance).setDataTrackingEnabled(false)
            }
        }
    }

    /**
     * Same queued and gated pattern, storing false as the analytics state.
     */
    fun scheduleDisableAnalytics(context: Context){
       sdkInstance.taskHandler.execute {
           if(CoreInternalHelper.instance.isStorageAndApiCallEnabled(context,sdkInstance)){
               SdkComponentCache.getApiHandler(context,sdkInstance).storeAnalyticsState(false)
           }
       }
    }

    /**
     * Uses setDataTrackingEnabled, which is a separate call from the setDataTrackingState that
     * updateDataTrackingState uses.
     */
    fun scheduleEnableDataTracking(context: Context){
        sdkInstance.taskHandler.execute {
            if(CoreInternalHelper.instance.isStorageAndApiCallEnabled(context,sdkInstance)){
                SdkComponentCache.getApiHandler(context,sdkInstance).setDataTrackingEnabled(true)
            }
        }
    }

    fun scheduleEnableAnalytics(context: Context){
        sdkInstance.taskHandler.execute {
            if(CoreInternalHelper.instance.isStorageAndApiCallEnabled(context,sdkInstance)){
                SdkComponentCache.getApiHandler(context,sdkInstance).storeAnalyticsState(true)
            }
        }
    }

    private fun updateDataTrackingState(context:Context,state:Boolean):Boolean{
        // Write is skipped when storage and API calls are not allowed; false tells callers so.
        if(CoreInternalHelper.instance.isStorageAndApiCallEnabled(context,sdkInstance)){
            SdkComponentCache.getApiHandler(context,sdkInstance).setDataTrackingState(state)
            return true
        }
        return false
    }

    /**
     * The controller is picked by the instance parameter, not the field; callers here pass
     * sdkInstance.
     */
    private fun notifyDataTrackingPreferenceChange(context: Context,instance:SdkInstance){
        instance.logger.log { "$tag notifyDataTrackingPreferenceChange() : " }
        SdkComponentCache.getCoreController(instance).trackingNotifier.notifyChange(context)
    }

    /**
     * With shouldScheduleTask true, the method queues a call to itself with false, so the writes
     * happen once, on the task handler. The status goes to the API handler first and then to the
     * device controller.
     */
    private fun updateFeatureStatus(context: Context, status: SdkStatus, shouldScheduleTask: Boolean){
        sdkInstance.logger.log {
            "$tag updateFeatureStatus(): $status, $shouldScheduleTask"
        }
        if (shouldScheduleTask) {
            // Re-run synchronously on the SDK's executor
            sdkInstance.taskHandler.execute {
                updateFeatureStatus(context, status, false)
            }
        } else {
            SdkComponentCache.getApiHandler(context, sdkInstance).setSdkStatus(status)
            SdkComponentCache.getDeviceController(context, sdkInstance).setSdkStatus(status)
        }
    }

    /**
     * Passes false so the status writes run inline on the caller's thread. Any SdkState other than
     * ENABLED or DISABLED is ignored.
     */
    fun updateSdkState(context: Context,sdkState:SdkState){
        sdkInstance.logger.log {
            "$tag updateSdkState(): $sdkState"
        }
        when(sdkState){
            SdkState.ENABLED -> enableSdk(context, false)
            SdkState.DISABLED -> disableSdk(context, false)
            else -> {}
        }
    }

    /**
     * Has no try block, so exceptions from storage or the config update reach the caller.
     */
    fun updateInstanceConfig(context:Context){
        sdkInstance.logger.log {
            "$tag updateInstanceConfig() : "
        }
        StorageUtils.storeInstanceConfig(context,sdkInstance)
        // Rebuilds the tracking config, keeping the carrier-tracking flag and the opted-out
        // activity classes but passing false as the second argument.
        sdkInstance.initConfig.updateTrackingConfig(TrackingConfig(
            sdkInstance.initConfig.trackingConfig.isCarrierTrackingEnabled,false,
            sdkInstance.initConfig.trackingConfig.optedOutActivityClasses
        )
        )
        // Queued, so the analytics state may be stored after this method returns.
        scheduleDisableAnalytics(context)
    }
}
