/*
 * Holds tracking switches, opted-out activity classes and screen name settings, serialized through
 * TrackingConfigSerializer. Construction turns the classes into names and adds the built-in
 * opt-out names.
 */
package config2

import kotlinx.serialization.Serializable
import serializers.TrackingConfigSerializer

@Serializable(with = TrackingConfigSerializer::class)
class TrackingConfig @JvmOverloads constructor(
    val isCarrierTrackingEnabled: Boolean,
    val isDeviceAttributeTrackingEnabled: Boolean,
    val optedOutActivityClasses: Set<Class<*>>?,
    val screenNameTrackingConfig: ScreenNameTrackingConfig = ScreenNameTrackingConfig.defaultConfig()
) {
    companion object {
        fun defaultConfig(): TrackingConfig {
            return TrackingConfig(
                true, true, ConfigDefaults.defaultOptedOutActivityClasses(),
                ScreenNameTrackingConfig.defaultConfig()
            )
        }
    }

    /**
     * Must stay declared above the init block, because initializers run in order and init writes
     * into this set.
     */
    private val optedOutActivityNames: MutableSet<String> = mutableSetOf()

    init {
        // A null set is skipped, which leaves only the built-in names.
        optedOutActivityClasses?.forEach {
            optedOutActivityNames.add(it.name)
        }
        optedOutActivityNames.addAll(DefaultOptOutActivities.defaultOptedOutActivityNames())
    }

    fun getOptedOutActivityNames(): Set<String> {
        return optedOutActivityNames
    }

    override fun toString(): String {
        return "(isCarrierTrackingEnabled=$isCarrierTrackingEnabled, isDeviceAttributeTrackingEnabled=" +
            "$isDeviceAttributeTrackingEnabled, optedOutActivityNames=$optedOutActivityNames" +
            ",screenNameTrackingConfig=$screenNameTrackingConfig)"
    }
}
