/*
 * Serializes TrackingConfig through a private surrogate in which class objects are replaced by
 * their names. serialize copies the fields and maps each class to its name. deserialize decodes
 * the surrogate and loads each name back with Class.forName.
 */
package serializers

import config2.ScreenNameTrackingConfig
import config2.TrackingConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes the opted-out activity classes by name and finds them again by name; a class that no
 * longer exists is left out.
 */
object TrackingConfigSerializer : KSerializer<TrackingConfig> {

    /**
     * The surrogate's shape is what gets encoded, so renaming its fields changes the stored
     * format.
     */
    @Serializable
    private class Surrogate(
        val isCarrierTrackingEnabled: Boolean,
        val isDeviceAttributeTrackingEnabled: Boolean,
        val optedOutActivityNames: Set<String>,
        val screenNameTrackingConfig: ScreenNameTrackingConfig
    )

    /**
     * Uses the surrogate's descriptor, since that is the shape the encoder and decoder see.
     */
    override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: TrackingConfig) {
        // A null class set is written as an empty set, so it reads back as empty, not null.
        encoder.encodeSerializableValue(
            Surrogate.serializer(), Surrogate(
                value.isCarrierTrackingEnabled,
                value.isDeviceAttributeTrackingEnabled,
                value.optedOutActivityClasses?.map { it.name }?.toSet() ?: emptySet(),
                value.screenNameTrackingConfig
            )
        )
    }

    override fun deserialize(decoder: Decoder): TrackingConfig {
        val surrogate = decoder.decodeSerializableValue(Surrogate.serializer())
        // runCatching drops names that fail to load, so a renamed class quietly leaves the opt-out
        // set.
        return TrackingConfig(
            surrogate.isCarrierTrackingEnabled,
            surrogate.isDeviceAttributeTrackingEnabled,
            surrogate.optedOutActivityNames.mapNotNull { runCatching { Class.forName(it) }.getOrNull() }.toSet(),
            surrogate.screenNameTrackingConfig
        )
    }
}
