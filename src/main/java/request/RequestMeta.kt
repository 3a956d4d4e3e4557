package request

import app.sdk.model.DeviceType
import utils.JsonBuilder

/**
 * The device's operating system: its name and, on a TV, its kind.
 */
class DeviceOs(private val name: String, private val type: String?) {
    fun osName() = name

    /**
     * May be null; callers must check it before use.
     */
    fun osType() = type
}

/**
 * What every in-app request says of the device and user.
 */
open class RequestMeta(
    val uniqueId: String,
    val sdkVersion: Int,
    val deviceOs: DeviceOs,
    val queryParams: JsonBuilder,
    val networkDataEncryptionKey: String?,
    private val deviceType: DeviceType,
    private val appVersion: String
) {
    fun deviceType() = deviceType

    fun appVersion() = appVersion
}
