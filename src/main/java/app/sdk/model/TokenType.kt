/*
 * Which push token a value is: a Firebase Cloud Messaging token or an OEM's own.
 */
package app.sdk.model

enum class TokenType {
    FCM,
    OEM_TOKEN
}
