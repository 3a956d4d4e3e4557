/*
 * Carries one read-only boolean, isSafeSession, fixed when the object is built.
 */
package config

class ToggleFlag(val isSafeSession: Boolean)
