package push.permission

import android.content.Context
import android.os.Bundle
import app.sdk.model.SdkInstance
import core.permission.trackNotificationPermissionState

/**
 * Keeps an instance's notification permission attribute up to date.
 */
class PermissionHandler(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_8.1.0_PermissionHandler"

    /**
     * The user answered the permission request from [source] ("flow" in [data] says which flow
     * asked): the attribute is tracked again and synced.
     */
    fun updatePermissionState(context: Context, isGranted: Boolean, source: String, data: Bundle?) {
        sdkInstance.logger.log {
            "$tag updatePermissionState() : isGranted: $isGranted, source: $source, flow: ${data?.getString("flow")}"
        }
        // The cached value is ignored so the state is tracked again even when the cache already
        // holds one. A sync is started afterwards.
        trackNotificationPermissionState(context, sdkInstance, shouldIgnoreCachedValue = true, shouldTriggerSync = true)
    }
}
