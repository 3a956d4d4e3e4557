package global

import platform.PlatformInfo

/**
 * The platform of this process and the app id of the last instance initialised.
 */
object PlatformInfoCache {
    /**
     * Null until setPlatformInfo runs; volatile, so other threads see the latest value.
     */
    @Volatile
    private var platformInfo: PlatformInfo? = null

    @Volatile
    var appId: String? = null
        private set

    /**
     * Each call replaces the value, so the last instance initialised wins.
     */
    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun setPlatformInfo(platformInfo: PlatformInfo) {
        this.platformInfo = platformInfo
    }

    fun getPlatformInfo(): PlatformInfo? = platformInfo
}
