package app.sdk.model

/**
 * What the instance holds in memory: the attribute values it last tracked.
 */
class CachedData(val attributes: Map<String, Any>)
