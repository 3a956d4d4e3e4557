/*
 * Bundles five read-only boolean flags, all set once at construction.
 */
package config

class FlagSet(
    val isInAppMessageEnable: Boolean,
    val isIdentifyEnable: Boolean,
    val isLogEnableInDebugMode: Boolean,
    val inAppState: Boolean,
    val dataTransferState: Boolean
)
