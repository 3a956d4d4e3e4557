package platform

/**
 * The device's operating system and its kind: "tv" or "mobile".
 */
data class PlatformInfo(val os: String, val osType: String)
