package app.sdk.model

import compliance.SdkInstanceRegistry

/**
 * Plain holder with no equals override; instances compare by identity, not by field values.
 */
class InstanceInfo(val instanceId: String, val isEnabled: Boolean, val isSticky: Boolean) {
    val appId: String
        get() = instanceId

    /**
     * The first instance registered in the process is the default one; its storage names carry
     * no instance id.
     */
    val isDefaultInstance: Boolean
        get() = SdkInstanceRegistry.defaultInstanceId == instanceId
}
