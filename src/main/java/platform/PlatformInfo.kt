package platform

/**
 * The kind of device the app runs on: "tv" or "mobile".
 */
data class PlatformInfo(val platformType: String)
