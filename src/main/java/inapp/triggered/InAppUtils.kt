package inapp.triggered

import android.content.Context
import app.sdk.model.DeviceType
import app.sdk.model.SdkInstance
import compliance.CoreInternalHelper
import inapp.meta.CampaignMeta
import request.DeviceOs
import request.RequestMeta
import utils.JsonBuilder
import utils.SdkUtils
import utils.isTvPlatform

internal object InAppUtils {
    /**
     * In-app messages show while the SDK is enabled and the remote config allows them.
     */
    fun isModuleEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        SdkUtils.isSdkEnabled(context, sdkInstance) && sdkInstance.sdkConfig.config.isInAppMessageEnable

    /**
     * What the test session's campaign is, if a session is open.
     */
    fun getMetaData(sdkInstance: SdkInstance): CampaignMeta? = InAppModule.getCache(sdkInstance).contextData

    /**
     * What every in-app request says of the device and user.
     */
    fun requestMeta(context: Context, sdkInstance: SdkInstance): RequestMeta {
        // A TV is reported both as platform "tv" in DeviceOs and as DeviceType.TV. Any other
        // device is MOBILE with no platform.
        val isTv = context.isTvPlatform()
        // The unique id and the query params are read again on each call.
        return RequestMeta(
            CoreInternalHelper.instance.getUniqueId(context, sdkInstance),
            SdkUtils.getSdkVersion(),
            DeviceOs("ANDROID", if (isTv) "tv" else null),
            JsonBuilder(CoreInternalHelper.instance.getQueryParams(context, sdkInstance)),
            null,
            if (isTv) DeviceType.TV else DeviceType.MOBILE,
            "8.4.0"
        )
    }
}
