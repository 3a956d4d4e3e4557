package types

/**
 * SEGMENT instances do not hand the application's lifecycle to the modules.
 */
enum class CampaignType {
    DEFAULT,
    SEGMENT
}
