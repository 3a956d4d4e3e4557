package logger

import java.util.Collections
import java.util.LinkedHashSet
import logger.model.LogData

/**
 * A basic util class to manage all the log related requests.
 *
 */
class Logger private constructor(
    private val tag: String,
    private val subTag: String,
    private val initialAdapter: Set<LogAdapter>
) {

    /*
    * Using LinkedHashSet as all the log adapters must be unique and in order of insertion
    * Using Collections.SynchronizedSet to support concurrent access to list and Make thread safe
    * */
    private val synchronizedAdapters: MutableSet<LogAdapter> =
        Collections.synchronizedSet(LinkedHashSet<LogAdapter>()).apply {
            // Copies the given set; later changes to that set do not reach this logger.
            addAll(initialAdapter)
        }

    /**
     * Add logger adapter
     */
    fun addAdapter(adapter: LogAdapter) {
        try {
            synchronizedAdapters.add(adapter)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Passes the log to every adapter of this logger that accepts the level.
     */
    fun dispatch(
        level: Int = 5,
        throwable: Throwable? = null,
        logData: () -> List<LogData> = { emptyList() },
        message: () -> String
    ) {
        try {
            // Iterating a synchronized set needs a lock on the set itself; its own methods alone
            // are not enough.
            synchronized(synchronizedAdapters) {
                synchronizedAdapters.forEach {
                    if (it.isLoggable(level)) {
                        // Adapters run while the lock is held, so a slow adapter blocks addAdapter
                        // and other dispatches.
                        it.log(level, tag, subTag, message(), logData(), throwable)
                    }
                }
            }
        } catch (ignore: Throwable) {
        }
    }

    companion object {

        /**
         * Shared by all companion calls; AndroidLogAdapter is always registered first.
         */
        private val adapterRegistry: LogAdapterRegistry = LogAdapterRegistry()

        init {
            adapterRegistry.addAdapter(AndroidLogAdapter())
        }

        fun addAdapter(logAdapter: LogAdapter) {
            adapterRegistry.addAdapter(logAdapter)
        }

        /**
         * Logs with the given level and throwable.
         */
        fun logError(level: Int, throwable: Throwable?, message: () -> String) {
            // Same as dispatch; the name does not limit it to error level.
            dispatch(level, throwable, message = message)
        }

        /**
         * Static logs go to the global registry, not to any Logger instance's adapters.
         */
        fun dispatch(
            level: Int = 5,
            throwable: Throwable? = null,
            logData: () -> List<LogData> = { emptyList() },
            message: () -> String
        ) {
            adapterRegistry.dispatch(level, throwable, logData, message)
        }

        /**
         * Log utility that logs with any given level.
         */
        fun logAtLevel(level: Int, message: () -> String) {
            dispatch(level, message = message)
        }

        fun logDefault(message: () -> String) {
            dispatch(message = message)
        }

        fun createLogger(
            tag: String, subTag: String,
            adapters: Set<LogAdapter>
        ): Logger {
            return Logger(tag, subTag, adapters)
        }
    }

    fun logAt(level: Int, message: () -> String) {
        dispatch(level, message = message)
    }

    fun logWithDefaultLevel(message: () -> String) {
        dispatch(message = message)
    }

    @JvmOverloads
    fun log(
        level: Int = 5,
        throwable: Throwable? = null,
        logData: () -> List<LogData> = { emptyList() },
        message: () -> String
    ) {
        dispatch(level, throwable, logData, message)
    }
}
