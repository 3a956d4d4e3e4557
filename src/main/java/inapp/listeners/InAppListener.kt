package inapp.listeners

/**
 * Hears the app's in-app campaigns being shown and dismissed.
 */
interface InAppListener {
    /**
     * Both callbacks get only the campaign id.
     */
    fun onShown(campaignId: String)

    fun onDismiss(campaignId: String)
}
