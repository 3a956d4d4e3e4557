package meta

import app.sdk.model.IntegrationMeta
import model.DevicePreferences

/**
 * What a device add request says of itself: its batch id, time, device preferences and
 * integrations.
 */
class RequestMeta(
    val bid: String,
    val requestTime: String,
    val devicePreferences: DevicePreferences,
    val integrations: List<IntegrationMeta>
)
