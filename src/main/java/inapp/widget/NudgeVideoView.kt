package inapp.widget

import android.content.Context
import android.widget.VideoView
import app.sdk.model.SdkInstance
import inapp.listener.VideoPlaybackListener

/**
 * A video view that tells its listener when it starts and pauses.
 */
class NudgeVideoView(private val sdkInstance: SdkInstance, context: Context) : VideoView(context) {
    private var listener: VideoPlaybackListener? = null

    fun setVideoPlaybackListener(listener: VideoPlaybackListener) {
        this.listener = listener
    }

    override fun start() {
        super.start()
        // The listener is told only after the view's own start. With no listener set, nothing is
        // told.
        listener?.onStart()
    }

    override fun pause() {
        super.pause()
        listener?.onPause()
    }

    /** A prepared video starts playing. */
    fun onPrepared() {
        sdkInstance.logger.log { "InApp_8.4.0_NudgeVideoView onPrepared() : " }
        // Goes through the overridden start so the listener hears onStart.
        start()
    }

    /** Back to the start, ready to play again. */
    fun onCompleted() {
        // Only seeks back to the start; playback does not restart here.
        seekTo(0)
    }
}
