package app.debugger

/**
 * How the instance logs: its log level, whether its logs are kept, and the SDK's version.
 */
data class DebuggerConfig(val logLevel: Int, val isLogEnabled: Boolean, val sdkVersion: Int)
