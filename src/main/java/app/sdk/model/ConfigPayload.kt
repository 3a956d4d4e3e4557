package app.sdk.model

/**
 * The config answer as the server sends it, before it is mapped to flags and settings.
 */
class ConfigPayload(
    val accountState: String,
    val identityState: String,
    val gmsState: String,
    val inAppState: String,
    val dataTransferState: String,
    val pageFlagState: String,
    val systemLogState: String,
    val dataSyncRetryInterval: Long,
    val pageFetchTimeout: Long,
    val eventBatchCount: Int,
    val cacheExpiry: Long,
    val maxSessionTime: Long,
    val blockedEvents: Set<String>,
    val filteredEvents: Set<String>,
    val userActivityCheckTime: Long,
    val dataTransferWhitelistEvents: Set<String>,
    val blockedUids: Set<String>,
    val dataTransferTimeout: Long,
    val sessionIdleDuration: Long,
    val sourceExtensions: Set<String>,
    val logLevel: String,
    val blockedUserAgents: Set<String>,
    val componentState: String,
    val inStoreState: String,
    val ptWhiteListedOems: Set<String>,
    val whiteEvents: Set<String>,
    val bMaxDelaySessionInterval: Long,
    val gzipState: String,
    val retryCacheInterval: Long,
    val retryAttemptBatchMaxRetryCount: Int
)
