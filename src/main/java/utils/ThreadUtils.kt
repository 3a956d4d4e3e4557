package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import executor.ExecutorManager

/**
 * Time helpers and the default executor.
 */
object ThreadUtils {
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * The current UTC time in ISO-8601, e.g. 2026-01-31T10:15:30.000Z.
     */
    fun currentTime(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // UTC, so the literal 'Z' suffix is accurate. A new formatter on each call keeps this
            // usable across threads, since SimpleDateFormat is not thread-safe.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(currentTimeMillis()))

    /**
     * For example, 60 seconds gives 60000.
     */
    fun toMillis(seconds: Long): Long = seconds * 1000

    fun defaultExecutor(): ExecutorService = ExecutorManager.getExecutor()
}
