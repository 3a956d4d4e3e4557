package app.trigger

import app.sdk.model.AppMeta
import app.trigger.model.ExecutionStatus
import org.json.JSONObject
import platform.PlatformInfo
import utils.SdkUtils
import utils.ThreadUtils

/**
 * Adds the SDK, OS and app version details to a copy of the given attributes
 * @param attributes attributes to copy
 * @param appMeta app meta
 * @param platformInfo platform info
 * @return copy of the attributes with the added details
 */
fun addDeviceMetadata(attributes: JSONObject, appMeta: AppMeta, platformInfo: PlatformInfo): JSONObject {
    // Copies through the JSON string, so the caller's attributes object is never changed.
    val deviceMeta = JSONObject(attributes.toString())
    deviceMeta.put("sdkVersion", SdkUtils.getSdkVersion().toString())
    deviceMeta.put("os", platformInfo.os)
    deviceMeta.put("moe_os_type", platformInfo.osType)
    // The version code goes out as a string, not a number.
    deviceMeta.put("appVersion", appMeta.versionCode.toString())
    deviceMeta.put("appVersionName", appMeta.versionName)

    return deviceMeta
}

/**
 * Returns the wait period of the campaign trigger
 * @param triggerConditions conditions for campaign trigger
 * @return wait period, or -1 if none is set
 */
fun getTriggerWaitPeriod(triggerConditions: JSONObject): Long =
    when (triggerConditions.has("trigger_wait_time")) {
        true -> {
            val waitPeriod = triggerConditions
                .getJSONObject("trigger_wait_time")
                .getLong("wait_period")
            ThreadUtils.toMillis(waitPeriod)
        }
        false -> -1L
    }

/**
 * Returns the execution state for which the given campaign is eligible
 * @param triggerFilter represents the state of the campaign eligibility
 * @return execution status
 */
fun getExecutionStatus(triggerFilter: JSONObject): ExecutionStatus {
    // getBoolean throws JSONException when "executed" is missing or is not a boolean.
    val status = triggerFilter.getBoolean("executed")

    return when(status) {
        true -> ExecutionStatus.HAS_EXECUTED
        false -> ExecutionStatus.HAS_NOT_EXECUTED
    }
}
