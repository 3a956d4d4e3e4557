/*
 * Tells whether a tracked attribute describes the device or the user.
 */
package app.sdk.model

enum class AttributeType {
    DEVICE,
    USER
}
