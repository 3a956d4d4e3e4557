package app.lifecycle

import lifecycle.ApplicationObserver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs work once, when the app next goes to the background.
 */
object AppLifecycle {
    /**
     * Copy-on-write, so the listener can iterate while other threads add blocks.
     */
    private val onBackground = CopyOnWriteArrayList<() -> Unit>()

    init {
        // Takes a snapshot and removes it before running, so each block runs once and blocks added
        // meanwhile wait for the next background.
        ApplicationObserver.addListener { isForeground ->
            if (!isForeground) onBackground.toList().also { onBackground.removeAll(it) }.forEach { it() }
        }
    }

    fun onAppBackground(block: () -> Unit) {
        onBackground.add(block)
    }
}
