package app.trigger.model

/**
 * The modules whose campaigns the evaluator follows.
 */
enum class CampaignModule {
    /**
     * Its name is the module value stored with each campaign path.
     */
    IN_APP
}
