/*
 * Immutable holder for a fetch interval, a private retry interval and a set of allowed OEM names.
 */
package config

class OemConfig(
    val fetchInterval: Long,
    private val retryInterval: Long,
    val whiteListedOems: Set<String>
)
