package s5

/**
 * Where the debugger's logging stands.
 */
enum class Status {
    LOADING,
    ENABLED,
    DISABLED
}
