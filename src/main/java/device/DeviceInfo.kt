/*
 * Reads the device's platform info and the app's version code and name from the package manager; a
 * missing version name becomes an empty string.
 */
package device

import android.content.Context
import app.sdk.model.AppMeta
import platform.PlatformInfo
import utils.SdkUtils

object DeviceInfo {
    fun getDeviceMetadata(context: Context): PlatformInfo = SdkUtils.getPlatformInfo(context)

    fun getAppMetadata(context: Context): AppMeta {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        return AppMeta(packageInfo.versionCode, packageInfo.versionName ?: "")
    }
}
