/*
 * Holds an instance's init settings as serializable mutable properties, each starting from its
 * config's default factory.
 */
package sdk.init

import config2.LogConfig
import config2.MoEngageEnvironmentConfig
import config2.NetworkRequestConfig
import config2.PushConfig
import config2.RttConfig
import config2.StorageSecurityConfig
import config2.TrackingConfig
import kotlinx.serialization.Serializable
import types.CampaignType

/**
 * The settings an app initialises an instance with; each starts at its config's default.
 */
@Serializable
class InitConfig(val appId: String) {
    /**
     * Empty until the app sets it.
     */
    var baseUrl: String = ""
    var networkRequestConfig: NetworkRequestConfig = NetworkRequestConfig.createDefault()
    var push: PushConfig = PushConfig.defaultConfig()
    var rtt: RttConfig = RttConfig.defaultConfig()
    var trackingConfig: TrackingConfig = TrackingConfig.defaultConfig()
        /**
         * Changed only through updateTrackingConfig, just as log changes only through
         * updateLogConfig.
         */
        private set
    var log: LogConfig = LogConfig.createDefault()
        private set
    var storageSecurityConfig: StorageSecurityConfig = StorageSecurityConfig.defaultConfig()
    var environment: MoEngageEnvironmentConfig = MoEngageEnvironmentConfig.createDefault()
    /**
     * Starts as CampaignType.DEFAULT.
     */
    var campaignType: CampaignType = CampaignType.DEFAULT

    fun updateLogConfig(logConfig: LogConfig) {
        log = logConfig
    }

    fun updateTrackingConfig(trackingConfig: TrackingConfig) {
        this.trackingConfig = trackingConfig
    }
}
