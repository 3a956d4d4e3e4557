package app.sdk.model

/**
 * Plain holder with no equals override; instances compare by identity, not by field values.
 */
class InstanceInfo(val instanceId: String, val isEnabled: Boolean, val isSticky: Boolean)
