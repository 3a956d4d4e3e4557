/*
 * Holds one setting, the session idle duration, as a Long fixed at construction.
 */
package config

class DelaySettings(val sessionIdleDuration: Long)
