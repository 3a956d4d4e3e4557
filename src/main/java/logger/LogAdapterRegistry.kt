/*
 * Holds the global set of log adapters and passes each dispatched entry to every adapter that
 * accepts its level.
 */
package logger

import logger.model.LogData

internal class LogAdapterRegistry {
    /**
     * Being a HashSet, dispatch order is unspecified, and an adapter added twice is kept once, as
     * judged by equals.
     */
    private val adapters = HashSet<LogAdapter>()

    fun addAdapter(logAdapter: LogAdapter) {
        try {
            adapters.add(logAdapter)
        } catch (ignore: Throwable) {
        }
    }

    fun dispatch(
        level: Int,
        throwable: Throwable?,
        logData: () -> List<LogData>,
        message: () -> String
    ) {
        try {
            adapters.forEach {
                if (it.isLoggable(level)) {
                    // message and logData are built afresh for each accepting adapter, and not at
                    // all when no adapter accepts.
                    it.log(level, "MoEngage", "", message(), logData(), throwable)
                }
            }
        } catch (ignore: Throwable) {
        }
    }
}
