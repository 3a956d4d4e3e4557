package app.sdk.model

/**
 * Whether an app id's storage was last set up encrypted.
 */
enum class StorageEncryptionState {
    ENCRYPTED,
    NON_ENCRYPTED
}
