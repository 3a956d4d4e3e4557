/*
 * Holds two push tokens together: an FCM token and an OEM token.
 */
package app.sdk.model

class PushTokens(
        val fcmToken: String,
        val oemToken: String
)
