package app.trigger

import app.sdk.model.AppMeta
import app.trigger.model.NodeEventType as ExecutionStatus
import org.json.JSONObject
import platform.PlatformInfo
import utils.SdkUtils
import utils.ThreadUtils

/**
 * Adds the SDK, OS and app version details to a copy of these attributes
 * @param platformInfo platform info
 * @param appMeta app meta
 * @return copy of the attributes with the added details
 */
fun JSONObject.addDeviceMetadata(platformInfo: PlatformInfo, appMeta: AppMeta): JSONObject {
    // Copies through the JSON string, so the caller's attributes object is never changed.
    val deviceMeta = JSONObject(this.toString())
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
 * @return wait period, or -1 if none is set
 */
fun JSONObject.getTriggerWaitPeriod(): Long =
    when (has("trigger_wait_time")) {
        true -> {
            val waitPeriod = getJSONObject("trigger_wait_time")
                .getLong("wait_period")
            ThreadUtils.toMillis(waitPeriod)
        }
        false -> -1L
    }

/**
 * Returns the execution state for which the given campaign is eligible
 * @return execution status
 */
fun JSONObject.getExecutionStatus(): ExecutionStatus {
    // getBoolean throws JSONException when "executed" is missing or is not a boolean.
    val status = getBoolean("executed")

    return when(status) {
        true -> ExecutionStatus.HAS_EXECUTED
        false -> ExecutionStatus.HAS_NOT_EXECUTED
    }
}
