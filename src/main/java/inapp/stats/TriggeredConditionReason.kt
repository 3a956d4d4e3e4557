package inapp.stats

/**
 * Why a campaign whose trigger completed was not shown.
 */
enum class TriggeredConditionReason {
    /**
     * Each name is the key its count is stored and uploaded under.
     */
    TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED,
    TRIGGERED_CONDITION_USER_NOT_ON_APP,
    TRIGGERED_CONDITION_PAYLOAD_NOT_FETCHED
}
