package analytics

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import org.json.JSONObject
import storage2.StorageProvider
import utils.ThreadUtils
import java.util.UUID

/**
 * The user's session: a new one starts each time the app opens, while analytics and session
 * tracking are on, and is kept in the instance's settings.
 */
class AnalyticsHandler(private val context: Context, private val sdkInstance: SdkInstance) {
    private val tag = "Core_AnalyticsHandler"

    /**
     * A getter, so the cached storage is looked up again on every use.
     */
    private val settings get() = StorageProvider.getCachedStorage(context, sdkInstance).storage

    /**
     * Nothing is written while analytics or session tracking is off, so an earlier stored session
     * stays as it was.
     */
    fun onAppOpen() {
        val repository = SdkComponentCache.getApiHandler(context, sdkInstance)
        if (!repository.isAnalyticsEnabled() || !repository.isSessionTrackingEnabled()) return
        // Each open overwrites the stored session with a fresh random id and the current time; the
        // previous session is not kept.
        val session = JSONObject().put("id", UUID.randomUUID().toString()).put("start_time", ThreadUtils.currentTime())
        sdkInstance.logger.log { "$tag onAppOpen() : new session $session" }
        settings.putString(KEY_SESSION, session.toString())
    }

    fun clearData() {
        settings.remove(KEY_SESSION)
    }

    private companion object {
        const val KEY_SESSION = "user_session"
    }
}
