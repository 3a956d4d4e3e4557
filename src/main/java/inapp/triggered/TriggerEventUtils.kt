package inapp.triggered

import app.model.InAppCampaign

/**
 * The event that triggers the campaign: the first of its primary condition's events.
 */
fun getTriggerEvent(campaign: InAppCampaign): String? = campaign.trigger?.triggerEvents
    ?.optJSONObject("primary_condition")?.optJSONObject("included_filters")?.optJSONArray("filters")
    ?.optJSONObject(0)?.optString("action_name")
