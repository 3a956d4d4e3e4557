/*
 * Helpers shared by the log adapters: formatting a message with its LogData, serializing data for
 * logs, rendering stack traces, printing to the Android log with chunking for long debug and
 * verbose output, and checks of level, instance and debugger-log settings.
 */
package logger

import android.util.Log
import compliance.SdkInstanceRegistry
import config.LevelSettings
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import logger.model.DebuggerLogConfig
import logger.model.LogData
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException

/**
 * Properties are written even at their default values, and null properties are written explicitly,
 * so the output shows every field.
 */
private val logSerializer = Json {
    encodeDefaults = true
    explicitNulls = true
}

/**
 * Format the list of [LogData] in to single string.
 */
fun List<LogData>.formatLogData(message: String): String {
    // Each item appends "{ key: value} " to the message. For example, "Sync" with id=7 gives
    // "Sync{ id: 7} ". An empty list returns the message unchanged.
    return fold(initial = message) { acc, curr ->
        "$acc{ ${curr.key}: ${curr.value}} "
    }
}

internal fun <T> getSerializedEncodedData(serializer: SerializationStrategy<T>, data: T): String {
    return try {
        logSerializer.encodeToString(serializer, data)
    } catch (e: SerializationException) {
        Logger.dispatch(1, e) { "Core__LogUtil getSerializedEncodedData():" }
        data.toString()
    }
}

/**
 * Converts the [Throwable] stacktrace to string.
 */
fun Throwable?.stackTraceToString(): String {
    this ?: return ""
    var cause: Throwable? = this
    while (cause != null) {
        // A host lookup failure anywhere in the cause chain yields an empty trace instead of a
        // full dump.
        if (cause is UnknownHostException) {
            return ""
        }
        cause = cause.cause
    }
    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter)
    printStackTrace(printWriter)
    printWriter.flush()
    return stringWriter.toString()
}

fun printLog(
    level: Int,
    tag: String,
    subTag: String,
    message: String,
    throwable: Throwable?
) {
    val tempMessage = if (subTag.isNotBlank()) "$subTag $message" else message
    // The raw message is checked, so a blank message is dropped even when a sub-tag is set.
    if (message.isBlank()) return
    // Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose
    when (level) {
        // Only errors pass the throwable to the log; other levels drop it, and levels outside 1 to
        // 5 print nothing.
        1 -> {
            if (throwable != null) {
                Log.e(tag, tempMessage, throwable)
            } else {
                Log.e(tag, tempMessage)
            }
        }
        2 -> Log.w(tag, tempMessage)
        3 -> Log.i(tag, tempMessage)
        4 -> printLongLog(Log.DEBUG, tag, tempMessage) // Long messages are printed in chunks.
        5 -> printLongLog(Log.VERBOSE, tag, tempMessage)
    }
}

fun isLogEnabled(logConfig: LevelSettings, logLevel: Int): Boolean {
    // A higher configured level admits more; level 3 allows levels 1 to 3.
    return logConfig.isEnabled && logConfig.level >= logLevel
}

fun isAnyInstanceEnabled(): Boolean {
    // Returns false when no instance is registered; every instance is visited, with no early exit.
    var isEnabled = false
    for (instance in SdkInstanceRegistry.getAllInstances().values) {
        isEnabled = isEnabled or instance.instanceMeta.isEnabled
    }
    return isEnabled
}

/**
 * Dump the logs longer than 4000 characters in multiple chunks
 */
private fun printLongLog(
    level: Int,
    tag: String,
    message: String
) {
    var remainingLog = message
    val maxLogLength = 4000
    // A 9000-character message prints as 4000, 4000 and 1000 characters; a message of exactly 4000
    // prints once.
    while (remainingLog.length > maxLogLength) {
        val chunk = remainingLog.substring(0, maxLogLength)
        Log.println(level, tag, chunk)
        remainingLog = remainingLog.substring(maxLogLength)
    }
    Log.println(level, tag, remainingLog)
}

fun isDebuggerLogEnabled(debuggerLogConfig: DebuggerLogConfig, maxLimitInUTC: Long): Boolean {
    // The comparison is strict, so a limit equal to maxLimitInUTC counts as disabled.
    return debuggerLogConfig.isEnabled && debuggerLogConfig.limit > maxLimitInUTC
}
