/*
 * Log adapter bound to one SDK instance. Entries allowed by that instance's level settings are
 * submitted to its in-app controller, and the tag and sub-tag are ignored.
 */
package logger

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import logger.model.LogData

/**
 * LogAdapter for each SDK instance.
 */
internal class SdkInstanceLogAdapter(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        // Unlike the other adapters there is no try/catch here, so a throw propagates to the
        // caller.
        SdkComponentCache.getInAppController(context, sdkInstance).submitLog(level, message, logData, throwable)
    }

    override fun isLoggable(level: Int): Boolean {
        return isLogEnabled(sdkInstance.sdkConfig.levelSettings, level)
    }
}
