package app.debugger

/**
 * Who the instance is: its app id, its environment and the device's unique id.
 */
data class DebuggerSettings(val appId: String, val environment: String, val uniqueId: String)
