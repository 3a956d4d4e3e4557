/*
 * A two-method callback that implementers supply for start and pause.
 */
package inapp.listener

interface VideoPlaybackListener {
    fun onStart()

    fun onPause()
}
