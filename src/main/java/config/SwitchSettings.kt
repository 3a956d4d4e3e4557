/*
 * Carries a single read-only flag saying whether zipping is enabled.
 */
package config

class SwitchSettings(val isZipEnabled: Boolean)
