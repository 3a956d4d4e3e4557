/*
 * Holds thirteen settings fixed at construction: numeric intervals, timeouts and limits, one
 * boolean, and several sets of event names or patterns, with no logic of its own.
 */
package config

class SamplingSettings(
    val sessionSyncRetryInterval: Long,
    val pageSyncRetryInterval: Long,
    val pageFetchTimeout: Int,
    val eventBatchCount: Set<String>,
    val blockedEvents: Set<String>,
    val puidCacheExpiry: Long,
    val sessionBlockedEvents: Set<String>,
    val filteredEvents: Set<String>,
    val dataTransferWhiteListedEvents: Set<String>,
    val storeComponentState: Boolean,
    val componentActionBlockRegEx: Set<String>,
    val mWhiteListedEvents: Long,
    val allowedUserAgents: Int
)
