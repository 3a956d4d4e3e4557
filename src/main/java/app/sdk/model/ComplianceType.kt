package app.sdk.model

/**
 * Why data is cleared: GDPR keeps the SDK core enabled, every other reason disables it.
 */
enum class ComplianceType {
    GDPR,
    OTHER
}
