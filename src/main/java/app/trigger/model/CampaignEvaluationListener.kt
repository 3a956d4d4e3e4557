package app.trigger.model

import app.sdk.model.Event

/**
 * Hears a module's evaluations: the campaigns whose paths completed, each with the event that
 * started it, and the campaigns that failed.
 */
interface CampaignEvaluationListener {
    /**
     * Keyed by campaign id, each value being the event that started that campaign's path.
     */
    fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>)

    fun onCampaignEvaluationFailed(campaignFailureReason: FailureReason, campaignIds: Set<String>)
}
