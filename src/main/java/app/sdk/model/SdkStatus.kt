package app.sdk.model

/**
 * Whether the SDK is enabled for an instance.
 */
class SdkStatus(var isEnabled: Boolean) {
    override fun toString() = "SdkStatus(isEnabled=$isEnabled)"
}
