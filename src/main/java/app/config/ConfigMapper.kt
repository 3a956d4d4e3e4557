/*
 * Turns a JSON config object into a ConfigPayload, then turns that payload into an SdkConfig made
 * of nested settings objects. parseConfig fills every missing field with a fixed default, and
 * toSdkConfig does the conversion work. That work merges built-in rule sets from DefaultRules with
 * the server's sets, turns state strings into booleans through parseFlag, and multiplies several
 * second counts by 1000. Only toSdkConfig checks the state strings, so a bad value passes through
 * parseConfig and fails later.
 */
package app.config

import util.JsonSets
import config.FlagSet
import config.LevelSettings
import config.OemConfig
import config.SamplingSettings
import config.SourceIdentifierConfig
import config.SwitchSettings
import config.DelaySettings
import config.ToggleFlag
import logger.LevelTable
import app.sdk.model.ConfigPayload
import org.json.JSONObject

class ConfigMapper {
    /**
     * Every key is read with an opt call, so a missing key gives the default shown beside it
     * instead of an exception; an empty object yields accountState "allowed", inAppState
     * "blocked", eventBatchCount 30 and cacheExpiry 2419200000. Array keys go through
     * JsonSets.parseSet, and only pt_w_o passes the extra true argument.
     */
    fun parseConfig(configJson: JSONObject): ConfigPayload {
        return ConfigPayload(
            accountState = configJson.optString("a_s", "allowed"),
            identityState = configJson.optString("i_s", "allowed"),
            gmsState = configJson.optString("g_s", "allowed"),
            inAppState = configJson.optString("in_s", "blocked"),
            dataTransferState = configJson.optString("d_t", "blocked"),
            pageFlagState = configJson.optString("p_f_s", "allowed"),
            systemLogState = configJson.optString("s_log", "blocked"),
            dataSyncRetryInterval = configJson.optLong("d_s_r_i", 1800L),
            pageFetchTimeout = configJson.optLong("p_f_t", 60L),
            eventBatchCount = configJson.optInt("e_b_c", 30),
            cacheExpiry = configJson.optLong("cid_ex", 2419200000L),
            maxSessionTime = configJson.optLong("m_s_t", 10800L),
            blockedEvents = JsonSets.parseSet(configJson.optJSONArray("b_e")),
            filteredEvents = JsonSets.parseSet(configJson.optJSONArray("f_e")),
            userActivityCheckTime = configJson.optLong("u_a_c_t", 1800L),
            dataTransferWhitelistEvents = JsonSets.parseSet(configJson.optJSONArray("d_t_w_e")),
            blockedUids = JsonSets.parseSet(configJson.optJSONArray("b_uid_r")),
            dataTransferTimeout = configJson.optLong("dt_s_t", 10800L),
            sessionIdleDuration = configJson.optLong("s_i_d", 1800L),
            sourceExtensions = JsonSets.parseSet(configJson.optJSONArray("src_ext")),
            logLevel = configJson.optString("log_level", "no_log"),
            blockedUserAgents = JsonSets.parseSet(configJson.optJSONArray("b_ua")),
            componentState = configJson.optString("c_s", "blocked"),
            inStoreState = configJson.optString("in_st_s", "allowed"),
            ptWhiteListedOems = JsonSets.parseSet(
                configJson.optJSONArray("pt_w_o"), true
            ),
            whiteEvents = JsonSets.parseSet(configJson.optJSONArray("w_e")),
            bMaxDelaySessionInterval = configJson.optLong("b_m_d_s_i", 43200L),
            gzipState = configJson.optString("gzip", "blocked"),
            retryCacheInterval = configJson.optLong("r_c_s_i", 604800L),
            retryAttemptBatchMaxRetryCount = configJson.optInt("r_a_b_m_r_c", 1000)
        )
    }

    /**
     * Throws IllegalStateException from parseFlag if any of the state strings it reads is neither
     * "allowed" nor "blocked", so no partial SdkConfig is ever returned.
     */
    fun toSdkConfig(configPayload: ConfigPayload): SdkConfig {
        // The default set is copied before adding, so DefaultRules.blockedEvents itself is not
        // changed, and an event present in both sets appears once.
        val mergedBlocked = HashSet(DefaultRules.blockedEvents).apply {
            addAll(configPayload.blockedEvents)
        }
        // The session set is built from the defaults plus the payload's blockedUserAgents, again
        // on a fresh copy.
        val mergedBlockedSession = HashSet(DefaultRules.sessionBlockedEvents).apply {
            addAll(configPayload.blockedUserAgents)
        }

        // Several intervals are multiplied by 1000 here while others pass through unscaled; for
        // example the default sessionIdleDuration of 1800 becomes 1800000, and cacheExpiry keeps
        // its 2419200000 as read.
        return SdkConfig(
            isAccountEnable = parseFlag(configPayload.accountState),
            config = FlagSet(
                isInAppMessageEnable = parseFlag(configPayload.inAppState),
                isIdentifyEnable = parseFlag(configPayload.identityState),
                isLogEnableInDebugMode = parseFlag(configPayload.systemLogState),
                inAppState = parseFlag(configPayload.inStoreState),
                dataTransferState = parseFlag(configPayload.dataTransferState),
            ),
            mapper = SamplingSettings(
                sessionSyncRetryInterval = configPayload.dataSyncRetryInterval,
                pageSyncRetryInterval = configPayload.pageFetchTimeout,
                pageFetchTimeout = configPayload.eventBatchCount,
                eventBatchCount = configPayload.whiteEvents,
                blockedEvents = mergedBlocked,
                puidCacheExpiry = configPayload.userActivityCheckTime * 1000L,
                sessionBlockedEvents = mergedBlockedSession,
                filteredEvents = configPayload.filteredEvents,
                dataTransferWhiteListedEvents = configPayload.dataTransferWhitelistEvents,
                storeComponentState = parseFlag(configPayload.componentState),
                componentActionBlockRegEx = HashSet(configPayload.blockedUids),
                mWhiteListedEvents = configPayload.maxSessionTime,
                allowedUserAgents = configPayload.retryAttemptBatchMaxRetryCount,
            ),
            sourceIdentifier = SourceIdentifierConfig(
                accountId = configPayload.retryCacheInterval * 1000L,
                sourceIdentifiers = configPayload.sourceExtensions,
            ),
            oemConfig = OemConfig(
                fetchInterval = configPayload.cacheExpiry,
                retryInterval = configPayload.dataTransferTimeout * 1000L,
                whiteListedOems = configPayload.ptWhiteListedOems,
            ),
            levelSettings = LevelSettings(
                // Unknown level names fall back to 0
                level = LevelTable.levelsByName()[configPayload.logLevel] ?: 0,
                isEnabled = parseFlag(configPayload.pageFlagState),
            ),
            sessionIdleSettings = DelaySettings(
                sessionIdleDuration = configPayload.sessionIdleDuration * 1000L,
            ),
            networkPolicy = SwitchSettings(
                isZipEnabled = parseFlag(configPayload.gzipState)
            ),
            safeSession = ToggleFlag(
                isSafeSession = parseFlag(configPayload.gmsState)
            ),
            retryAttemptBatchSession = configPayload.bMaxDelaySessionInterval * 1000
        )
    }

    /**
     * Matching is exact and case-sensitive: "allowed" gives true, "blocked" gives false, and
     * anything else, such as "Allowed" or an empty string, throws.
     */
    private fun parseFlag(value: String): Boolean {
        return when (value) {
            "allowed" -> true
            "blocked" -> false
            else -> throw IllegalStateException("Invalid State")
        }
    }
}
