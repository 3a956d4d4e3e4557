package app.config

import org.json.JSONObject

/**
 * The rules that hold when the server has sent no config.
 */
object DefaultRules {
    val blockedEvents: Set<String> = emptySet()

    val sessionBlockedEvents: Set<String> = emptySet()

    /**
     * The config that an empty answer maps to.
     */
    fun create(): SdkConfig {
        val mapper = ConfigMapper()
        // Mapping an empty answer keeps the defaults in one place, the mapper's own fallbacks.
        return mapper.toSdkConfig(mapper.parseConfig(JSONObject()))
    }
}
