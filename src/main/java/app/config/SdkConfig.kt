package app.config

import config.DelaySettings
import config.FlagSet
import config.LevelSettings
import config.OemConfig
import config.SamplingSettings
import config.SourceIdentifierConfig
import config.SwitchSettings
import config.ToggleFlag

/**
 * The remote config of an instance, as ConfigMapper builds it from the server's answer;
 * [syncConfig] is the least time in milliseconds between two config syncs.
 */
data class SdkConfig internal constructor(
    val isAccountEnable: Boolean,
    val config: FlagSet,
    val mapper: SamplingSettings,
    val sourceIdentifier: SourceIdentifierConfig,
    val oemConfig: OemConfig,
    val levelSettings: LevelSettings,
    val sessionIdleSettings: DelaySettings,
    val networkPolicy: SwitchSettings,
    val safeSession: ToggleFlag,
    val retryAttemptBatchSession: Long,
    val syncConfig: Long = 3_600_000L
)
