package logger.model

/**
 * The debugger log state: logs at [level] are kept while [isEnabled] and the time is before
 * [limit] (UTC millis, -1 when no window is set).
 */
class DebuggerLogConfig(val level: Int, val isEnabled: Boolean, val limit: Long) {
    companion object {
        /**
         * Level 5 is verbose. With isEnabled false, nothing is kept.
         */
        fun disabled() = DebuggerLogConfig(5, false, -1)
    }
}
