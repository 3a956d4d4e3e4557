package inapp.model

import app.model.InAppCampaign

/**
 * The campaign list and its timing rules.
 */
class SyncMeta(val inApps: List<InAppCampaign>, val syncInterval: Long, val minimumDelayBetweenInApps: Long)
