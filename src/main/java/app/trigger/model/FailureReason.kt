package app.trigger.model

/**
 * Why a campaign's evaluation failed.
 */
enum class FailureReason {
    CAMPAIGN_EXPIRED,
    /**
     * Reported when the wait for a path's secondary events ran out.
     */
    SECONDARY_PATH_TIME_EXPIRED
}
