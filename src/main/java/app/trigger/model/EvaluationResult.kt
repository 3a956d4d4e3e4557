/*
 * Lists the outcomes a campaign path evaluation can end in.
 */
package app.trigger.model

enum class EvaluationResult {
    SUCCESS,
    CAMPAIGN_EXPIRED,
    SECONDARY_PATH_EXPIRED,
    PATH_NOT_COMPLETED
}
