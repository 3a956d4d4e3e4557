package state

/**
 * The SDK modules that an instance can turn on.
 */
enum class ModuleType {
    SDK_DEBUGGER,
    REMOTE_CONFIG
}
