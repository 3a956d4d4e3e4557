package utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Looper
import app.sdk.model.SdkInstance
import com.wellarix.kanmogroup.BuildConfig
import compliance.SdkComponentCache
import platform.PlatformInfo

/**
 * Device, build and SDK state helpers.
 */
object SdkUtils {
    /**
     * The backend's base URL: a setting that the app's start gives.
     */
    @Volatile
    var baseUrl: String = ""

    /**
     * Reads the debuggable flag from the app's manifest flags.
     */
    fun isDebugBuild(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * The test and live environments are both served from the base URL setting.
     */
    fun getBaseUrl(appId: String, isTestEnvironment: Boolean): String = baseUrl

    /**
     * The build's version code. It is sent as the SDK-VER header and shown in the debugger config.
     */
    fun getSdkVersion(): Int = BuildConfig.VERSION_CODE

    /**
     * Compares loopers, so a background thread without a looper reports false.
     */
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun getPlatformInfo(context: Context): PlatformInfo {
        // A missing UI mode service counts as mobile.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        // The platform is always ANDROID; only the form factor varies.
        return PlatformInfo("ANDROID", if (isTv) "tv" else "mobile")
    }

    /**
     * Falls back to the given context when it has no application context.
     */
    fun getAppContext(context: Context): Context = context.applicationContext ?: context

    /**
     * The query is dropped and case ignored, so "a.GIF?x=1" counts. Null gives false.
     */
    @JvmStatic
    fun isGifUrl(url: String?): Boolean = url?.substringBefore('?')?.endsWith(".gif", ignoreCase = true) == true

    /**
     * Enabled while the instance's status is on and the server allows the account.
     */
    fun isSdkEnabled(sdkInstance: SdkInstance): Boolean =
        SdkComponentCache.getNetworkController(sdkInstance).sdkStatus.isEnabled &&
            sdkInstance.sdkConfig.isAccountEnable

    /**
     * As [isSdkEnabled], and the stored status is on too.
     */
    fun isSdkEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        isSdkEnabled(sdkInstance) && isStorageEnabled(context, sdkInstance)

    /**
     * Data may be stored and sent while the stored SDK status is on.
     */
    fun isStorageEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        SdkComponentCache.getApiHandler(context, sdkInstance).getSdkStatus().isEnabled

    fun isUserRegistered(context: Context, sdkInstance: SdkInstance): Boolean =
        SdkComponentCache.getApiHandler(context, sdkInstance).isDeviceRegistered()

    /**
     * The unique id last read from storage, or an empty string before that.
     */
    fun getUniqueId(sdkInstance: SdkInstance): String =
        SdkComponentCache.getNetworkController(sdkInstance).uniqueId ?: ""
}
