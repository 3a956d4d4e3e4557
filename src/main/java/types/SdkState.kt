package types

/**
 * A state the app asks the SDK to be in at initialisation.
 */
enum class SdkState {
    ENABLED,
    DISABLED
}
