package core.permission

import android.content.Context
import app.sdk.model.AttributeModel
import app.sdk.model.AttributeType
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import core.stats.StatsLogger
import utils.ThreadUtils
import utils.isNotificationEnabled
import java.util.concurrent.Executor

/**
 * Tracks the current notification permission state as the `moe_push_opted` device attribute.
 * [shouldIgnoreCachedValue] is passed on to the permission handler; if [shouldTriggerSync] is
 * true, a data sync is triggered afterwards.
 */
fun trackNotificationPermissionState(
    context: Context,
    sdkInstance: SdkInstance,
    shouldIgnoreCachedValue: Boolean = false,
    shouldTriggerSync: Boolean = false
) {
    sdkInstance.logger.log {
        "Core_PermissionTracker trackNotificationPermissionState() : shouldIgnoreCachedValue: " +
                "$shouldIgnoreCachedValue, shouldTriggerSync: $shouldTriggerSync"
    }
    val isNotificationEnabled = context.isNotificationEnabled()
    sdkInstance.logger.log {
        "Core_PermissionTracker trackNotificationPermissionState() : isNotificationEnabled: $isNotificationEnabled"
    }
    // The cache flag is passed through unchanged, so the permission handler decides whether an
    // unchanged state is tracked again.
    SdkComponentCache.getCoreController(sdkInstance)
        .permissionHandler
        .trackPermissionState(
            context, AttributeModel(
                "moe_push_opted",
                isNotificationEnabled,
                AttributeType.DEVICE
            ),
            shouldIgnoreCachedValue
        )

    // Submits queued API work after tracking, so the new attribute can be sent without waiting for
    // a sync; on the instance's task runner when a sync is asked for, so that the sync queued after
    // it there carries the new permission state.
    SdkComponentCache.getApiHandler(context, sdkInstance).submit(
        if (shouldTriggerSync) Executor { sdkInstance.taskHandler.execute(it::run) } else ThreadUtils.defaultExecutor()
    )
    // Runs only after the attribute has been queued, so a requested sync can include the new
    // permission state.
    if (shouldTriggerSync) {
        sdkInstance.logger.log { "Core_PermissionTracker trackNotificationPermissionState() : triggering data sync." }
        StatsLogger.syncData(context, sdkInstance.instanceMeta.instanceId)
    }
}
