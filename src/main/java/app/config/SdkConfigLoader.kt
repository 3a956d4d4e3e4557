package app.config

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import org.json.JSONObject

/**
 * Loads the remote config stored for an instance.
 */
class SdkConfigLoader {
    private val tag = "Core_SdkConfigLoader"

    /**
     * The stored answer mapped by ConfigMapper, or the defaults when nothing is stored or the
     * stored answer cannot be mapped.
     */
    fun load(context: Context, sdkInstance: SdkInstance): SdkConfig {
        // Catches Throwable, so a read failure or stored JSON that cannot be parsed or mapped is
        // logged and ends in the defaults.
        try {
            val stored = SdkComponentCache.getApiHandler(context, sdkInstance).getRemoteConfig()
            if (stored != null) {
                val mapper = ConfigMapper()
                return mapper.toSdkConfig(mapper.parseConfig(JSONObject(stored)))
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag load() : " }
        }
        // Reached when nothing is stored or loading failed.
        return DefaultRules.create()
    }
}
