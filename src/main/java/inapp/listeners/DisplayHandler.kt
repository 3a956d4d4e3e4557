package inapp.listeners

import app.model.NativeCampaign

/**
 * Shows the self-handled campaigns, which the app draws itself.
 */
fun interface DisplayHandler {
    /**
     * A fun interface, so a Kotlin lambda can stand in for it.
     */
    fun onSelfHandledAvailable(campaign: NativeCampaign)
}
