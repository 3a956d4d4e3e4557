package logger

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import logger.model.LogData
import logger.model.LogMessage
import logger.model.LogRecord
import utils.AtomicValue
import utils.ThreadUtils
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

internal class LogBuffer(private val context: Context, private val sdkInstance: SdkInstance) {

    /**
     * Written only on the single executor thread; the synchronized list and lock also guard calls
     * from other threads.
     */
    private val logs = Collections.synchronizedList(ArrayList<LogRecord>())

    private var logCount = 0

    private val lock = Any()

    private val executor = Executors.newSingleThreadExecutor()

    private val queue = LinkedBlockingQueue<List<LogRecord>>()

    private val flushing = AtomicValue(false)

    /**
     * Add the log to log buffer in memory synchronously.
     */
    private fun addLog(
        level: Int,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        synchronized(lock) {
            try {
                if (message.isBlank()) return

                // Levels missing from the table are recorded as "verbose".
                val logLevel = LevelTable.getLevelNames()[level] ?: "verbose"
                val timeInUTC = ThreadUtils.currentTime()
                val stackTrace = throwable.stackTraceToString()
                val logMessage = LogMessage(message, logData, stackTrace)
                logs.add(LogRecord(logLevel, timeInUTC, logMessage))
                logCount++
                if (logCount == 30) {
                    flush()
                }
            } catch (ignore: Throwable) {
            }
        }
    }

    /**
     * Add the log to log buffer in memory asynchronously.
     */
    fun submitLog(
        level: Int,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        executor.submit {
            addLog(level, message, logData, throwable)
        }
    }

    /**
     * Flush the current in memory log buffer to queue from which it is eventually sent
     */
    fun flush() {
        // Copy first, then clear, so the queued batch is not changed by later adds; under the lock,
        // so no add falls between the two.
        val pendingLogs = synchronized(lock) {
            ArrayList(logs).also {
                logCount = 0
                logs.clear()
            }
        }
        if (pendingLogs.isNotEmpty()) queue.put(pendingLogs)

        // The flag is set only once draining starts, so two flushes close together can both
        // schedule a drain.
        if (flushing.get().not()) {
            scheduleFlush()
        }
    }

    private fun scheduleFlush() {
        try {
            sdkInstance.taskHandler.execute {
                drainQueue()
            }
        } catch (ignore: Throwable) {
        }
    }

    private fun drainQueue() {
        try {
            flushing.set(true)
            // Keeps sending until the queue is empty; on a send error, the batches still queued
            // wait for the next flush.
            while (queue.isNotEmpty()) {
                val next = queue.poll() ?: break
                SdkComponentCache.getApiHandler(context, sdkInstance).sendLogs(next)
            }
        } catch (ignore: Throwable) {
        }
        // Cleared outside the try so an error never leaves flushing stuck at true.
        flushing.set(false)
    }
}
