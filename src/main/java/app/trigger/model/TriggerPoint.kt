package app.trigger.model

/**
 * What asked for an evaluation: an event, or the job of a "has not executed" wait.
 */
enum class TriggerPoint {
    EVENT_PERFORMED,
    /**
     * Passed by CampaignEvaluationJob when a path's wait is over.
     */
    SCHEDULED_JOB
}
