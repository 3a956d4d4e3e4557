/*
 * Builds an in-app nudge view that plays a cached video inside a FrameLayout, with an overlay of
 * play, pause and, when the file has sound, mute controls. buildView resolves the local video URI,
 * reads its width, height and audio flag, sizes the video view for the display mode, and attaches
 * prepared, completion, error and click listeners that share one controller overlay. The
 * MediaPlayer is stored only once the video is prepared, so volume changes made before then have
 * no effect on playback. A playback error hands the campaign to the view handler on the SDK task
 * handler, which dismisses the nudge.
 */
package inapp.videonudge

import inapp.R
import inapp.cache.InAppFileManager
import inapp.listener.VideoPlaybackListener
import inapp.meta.NonIntrusiveCampaignMeta
import inapp.meta.SelfHandledCampaignMeta
import app.style.ContainerStyle as Style
import inapp.triggered.TriggeredInAppHelper
import inapp.triggered.getTriggerEvent
import inapp.util.computeViewDimension
import inapp.widget.NudgeVideoView
import app.model.enums.DisplayMode
import app.model.enums.LayoutType as Orientation
import app.model.InAppWidget
import app.model.NativeCampaign
import app.model.ViewCreationMeta
import app.sdk.model.Dimensions as Dimension
import app.sdk.model.SdkInstance
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.model.VideoMeta
import inapp.exceptions.VideoNudgeException
import inapp.exceptions.ViewCreationException

/**
 * Reads displayMode, parentLayout and several helpers that are not declared in this class; the
 * widget's content value is the video URL handed to mediaManager.
 */
internal class VideoNudgeViewBuilder(
    context: Context,
    sdkInstance: SdkInstance,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaign,
    private val mediaManager: InAppFileManager,
    density: Float,
    private val inAppWidget: InAppWidget
) : NudgeViewBuilder(sdkInstance, context, viewCreationMeta, payload, density) {

    private val tag = "InApp_8.4.0_VideoNudgeBuilder"

    /**
     * Assigned only in onVideoPrepared; setVolume checks isInitialized first, so it stays unset if
     * preparation never happens.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Created with the builder and used by every listener and click handler below, so one builder
     * drives one video.
     */
    private val videoView = NudgeVideoView(sdkInstance, context)

    /**
     * Builds the overlay that sits over videoView in videoFrame. Play and pause both start hidden,
     * and the playback listener shows whichever fits the current state. Mute controls are added
     * only when the file has an audio track. The whole overlay starts GONE and appears through
     * onLayoutClicked, either from a tap on the root layout or once the video is prepared.
     */
    private fun getVideoController(
        parentContainer: RelativeLayout,
        videoFrame: FrameLayout,
        videoMeta: VideoMeta,
        displayMode: DisplayMode
    ): FrameLayout {
        sdkInstance.logger.log {
            "$tag getVideoController() : Will create video controller"
        }

        val videoController = FrameLayout(context)

        val playButton = createImageView(Gravity.CENTER, R.drawable.moe_inapp_play).apply {
            setOnClickListener(::onPlayClicked)
            visibility = View.GONE
        }
        videoController.addView(playButton)

        val pauseButton = createImageView(Gravity.CENTER, R.drawable.moe_inapp_pause).apply {
            setOnClickListener(::onPauseClicked)
            visibility = View.GONE
        }
        videoController.addView(pauseButton)

        videoView.setVideoPlaybackListener(
            object : VideoPlaybackListener {
                override fun onStart() {
                    // Acts only if the view reports playing, so a start callback that does not
                    // match the real state leaves the buttons unchanged.
                    if (!videoView.isPlaying) return
                    playButton.visibility = View.GONE
                    pauseButton.visibility = View.VISIBLE
                }

                override fun onPause() {
                    // Mirror of onStart: the buttons switch only while the view reports not
                    // playing.
                    if (videoView.isPlaying) return

                    pauseButton.visibility = View.GONE
                    playButton.visibility = View.VISIBLE
                }
            }
        )

        if (videoMeta.hasAudio) {
            // Add mute and unmute buttons
            val muteButton = createImageView(Gravity.START or Gravity.BOTTOM, R.drawable.moe_inapp_mute)
            val unmuteButton = createImageView(Gravity.START or Gravity.BOTTOM, R.drawable.moe_inapp_unmute)
            muteButton.setOnClickListener { onMuteClicked(muteButton, unmuteButton, it) }
            unmuteButton.setOnClickListener { onUnmuteClicked(muteButton, unmuteButton, it) }
            videoController.addView(muteButton)
            videoController.addView(unmuteButton)
            // Starts in the unmuted state, matching onVideoPrepared, which plays a video that has
            // audio at full volume.
            setMuteButtonsVisibility(
                isMute = false,
                muteButton = muteButton,
                unmuteButton = unmuteButton
            )
        }

        setupVideoContainer(
            parentContainer,
            videoFrame,
            videoMeta.dimension,
            displayMode,
            videoController,
            videoView
        )

        videoController.layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
        }
        // Stays hidden until a tap or preparation calls onLayoutClicked.
        videoController.visibility = View.GONE

        sdkInstance.logger.log {
            "$tag getVideoController() : completed"
        }
        return videoController
    }

    private fun onPlayClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        videoView.start()
    }

    private fun onPauseClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        videoView.pause()
    }

    private fun onMuteClicked(
        muteButton: ImageView,
        unmuteButton: ImageView,
        @Suppress("UNUSED_PARAMETER") view: View
    ) {
        // If the player is not prepared yet the volume change is dropped, but the buttons still
        // swap.
        setVolume(isMute = true)
        setMuteButtonsVisibility(
            isMute = true,
            muteButton = muteButton,
            unmuteButton = unmuteButton
        )
    }

    private fun onUnmuteClicked(
        muteButton: ImageView,
        unmuteButton: ImageView,
        @Suppress("UNUSED_PARAMETER") view: View
    ) {
        setVolume(isMute = false)
        setMuteButtonsVisibility(
            isMute = false,
            muteButton = muteButton,
            unmuteButton = unmuteButton
        )
    }

    private fun onLayoutClicked(controller: FrameLayout) {
        setControllerVisibility(controller, isVisible = true)
    }

    /**
     * Pauses playback, tells the view it finished and hides the overlay; the next tap on the root
     * layout shows the controls again.
     */
    private fun onVideoCompleted(controller: FrameLayout, @Suppress("UNUSED_PARAMETER") mp: MediaPlayer) {
        sdkInstance.logger.log {
            "$tag createView(): setOnCompletion(): "
        }
        videoView.pause()
        videoView.onCompleted()
        setControllerVisibility(controller, isVisible = false)
    }

    /**
     * Runs once the player is ready: it stores the player, mutes silent videos, shows the overlay
     * and resizes videoView using the player's own frame size. originalSize is the same mutable
     * object that buildView reduced by the margin width, so in MINIMISED adding margin.width back
     * restores the computed width, e.g. 900 − 60 = 840 in buildView becomes 840 + 60 = 900 here.
     */
    private fun onVideoPrepared(
        mediaMeta: VideoMeta,
        videoController: FrameLayout,
        containerStyle: Style,
        originalSize: Dimension,
        margin: Dimension,
        player: MediaPlayer,
    ) {
        sdkInstance.logger.log {
            "$tag createView(): onPrepareListener(): " +
                "currentPosition= ${player.currentPosition} " +
                "videoHeight= ${player.videoHeight} " +
                "videoWidth= ${player.videoWidth} " +
                "aspectRatio= ${player.videoWidth / player.videoHeight.toFloat()}"
        }
        // No gaps will appear either at top, bottom, left, right side
        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)

        // The player is only known after preparation; setVolume skips a mute or unmute before
        // this point.
        mediaPlayer = player

        // A file without an audio track is muted; one with audio plays at full volume.
        setVolume(mediaMeta.hasAudio.not())

        // Shows the overlay as soon as the video is ready, without waiting for a tap.
        onLayoutClicked(videoController)

        when (displayMode) {
            DisplayMode.FULLSCREEN -> {
                val fullScreenDimension = getFullScreenDimension(containerStyle)

                videoView.layoutParams.width = fullScreenDimension.width
                // Height keeps the player's aspect ratio using integer division: a 1920x1080 video
                // at width 1080 gets 1080*1080/1920 = 607. The margin width is not subtracted at
                // this point, unlike in buildView.
                videoView.layoutParams.height =
                    fullScreenDimension.width * player.videoHeight / player.videoWidth

                sdkInstance.logger.log {
                    "$tag createView(): onPrepareListener(): fullscreen dimensions: $fullScreenDimension"
                }
            }

            DisplayMode.MINIMISED -> {
                videoView.layoutParams.width = originalSize.width + margin.width
                videoView.layoutParams.height = originalSize.height

                sdkInstance.logger.log {
                    "$tag createView(): onPrepareListener(): minimised dimensions: $originalSize"
                }
            }
            else -> Unit
        }
        videoView.onPrepared()
    }

    /**
     * Returning true reports the error as handled to the player. Dismissal is posted to the SDK
     * task handler rather than done inside the callback.
     */
    private fun onVideoError(
        @Suppress("UNUSED_PARAMETER") player: MediaPlayer,
        primaryContainerLayout: RelativeLayout,
        what: Int,
        extra: Int
    ): Boolean {
        sdkInstance.logger.log(1) {
            "$tag createView(): onErrorListener(): error " +
                "type:$what, extra: $extra"
        }
        sdkInstance.taskHandler.execute {
            showVideoNudge(primaryContainerLayout)
        }
        return true
    }

    /**
     * Builds the root FrameLayout holding videoView with the overlay on top. A null URI from
     * mediaManager throws ViewCreationException, and getVideoMeta can throw VideoNudgeException,
     * so no view is returned when the file or its metadata cannot be read. The width of
     * secondaryLayout is taken off the video width, and the root gets weight 0.9 for a
     * LinearLayout parent.
     */
    override fun buildView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        secondaryLayout: Dimension
    ): View {
        sdkInstance.logger.log {
            "$tag createView() : Will create video widget: $inAppWidget"
        }
        val containerStyle = getPrimaryContainerStyle()
        updateParentLayout(parentLayout)
        // FrameLayout wire:{videoView<->videoController}
        val rootLayout = FrameLayout(
            context
        )
        // A null content value is passed on as an empty string.
        val videoUri = mediaManager.getVideoFromUrl(
            inAppWidget.content.value ?: "",
            payload.campaignId
        ) ?: throw ViewCreationException(
            "Error while fetching video from url: ${inAppWidget.content.value}"
        )

        // when error occurs
        videoView.setOnErrorListener { mp, what, extra ->
            onVideoError(mp, primaryContainerLayout, what, extra)
        }

        sdkInstance.logger.log {
            "$tag createView(): videoUri: $videoUri"
        }
        videoView.setVideoURI(videoUri)
        // Metadata is read from the file before playback, so the first size can be computed before
        // any player exists.
        val videoMeta = videoUri.getVideoMeta()

        val originalSize = viewCreationMeta.deviceDimensions.computeViewDimension(containerStyle)

        sdkInstance.logger.log {
            "$tag createView(): Campaign Dimension: $originalSize"
        }
        sdkInstance.logger.log {
            "$tag createView(): Video Dimension: ${videoMeta.dimension}"
        }

        // Calculate the final height required
        when (displayMode) {
            DisplayMode.FULLSCREEN -> {
                val fullScreenDimension = getFullScreenDimension(containerStyle)
                sdkInstance.logger.log {
                    "$tag createView(): fullScreen dimension: $fullScreenDimension"
                }
                originalSize.width = fullScreenDimension.width
                // Height follows the file's aspect ratio at the full-screen width, using integer
                // arithmetic: a 720x1280 file at width 1080 gives 1280*1080/720 = 1920.
                originalSize.height = videoMeta.dimension.height * originalSize.width / videoMeta.dimension.width
            }
            DisplayMode.MINIMISED -> {
                sdkInstance.logger.log {
                    "$tag createView(): setting displaySize: minimised"
                }
                // MINIMISED keeps the width derived from the container style and derives only the
                // height: a 1280x720 file at width 900 gives 720*900/1280 = 506.
                originalSize.height = videoMeta.dimension.height * originalSize.width / videoMeta.dimension.width
            }
            else -> Unit
        }
        sdkInstance.logger.log {
            "$tag createView(): final computed dimension: $originalSize"
        }
        // Other display modes keep the style-derived size. This subtraction changes the same
        // object that onVideoPrepared later receives as originalSize.
        originalSize.width -= secondaryLayout.width

        videoView.layoutParams = FrameLayout.LayoutParams(
            originalSize.width,
            originalSize.height
        ).apply {
            gravity = Gravity.CENTER
        }
        rootLayout.addView(videoView)

        val enclosingController = getVideoController(
            primaryContainerLayout,
            rootLayout,
            videoMeta,
            displayMode
        )
        // The lambda parameter shadows the mediaPlayer field; the field itself is assigned inside
        // onVideoPrepared.
        videoView.setOnPreparedListener { mediaPlayer ->
            onVideoPrepared(
                videoMeta,
                enclosingController,
                containerStyle,
                originalSize,
                secondaryLayout,
                mediaPlayer
            )
        }

        // Tapping anywhere on the root shows the overlay again after completion has hidden it.
        rootLayout.setOnClickListener {
            onLayoutClicked(enclosingController)
        }

        videoView.setOnCompletionListener { mp ->
            onVideoCompleted(
                enclosingController,
                mp
            )
        }

        // Added after videoView so the overlay is drawn above the video.
        rootLayout.addView(enclosingController)

        rootLayout.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            weight = 0.9f
            gravity = Gravity.CENTER
        }

        sdkInstance.logger.log {
            "$tag createView() : created widget: $inAppWidget"
        }
        return rootLayout
    }

    /**
     * Reads width, height and the audio flag with MediaMetadataRetriever. Any failure, including
     * an absent or non-numeric dimension, is logged and rethrown as a single VideoNudgeException
     * with a generic message. The retriever is released in every case.
     */
    private fun Uri.getVideoMeta(): VideoMeta {
        sdkInstance.logger.log {
            "$tag getVideoMeta() : uri: $this"
        }
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, this@getVideoMeta)
                // retrieving video dimension
                val videoWidth = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?: throw VideoNudgeException("unable to parse video width")

                val videoHeight = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?: throw VideoNudgeException("unable to parse video height")

                // Matches "yes" ignoring case; an absent key counts as no audio.
                val hasAudio = extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                    ?.equals("yes", true) ?: false

                return VideoMeta(
                    Dimension(Integer.parseInt(videoWidth), Integer.parseInt(videoHeight)),
                    hasAudio
                ).also {
                    sdkInstance.logger.log {
                        "$tag getVideoMeta() : metadata: $it"
                    }
                }
            } catch (ex: Throwable) {
                sdkInstance.logger.log(1, ex) {
                    "$tag unable to fetch video dimensions"
                }
                throw VideoNudgeException("unable to fetch video dimensions")
            } finally {
                release()
            }
        }
    }

    private fun setVolume(isMute: Boolean) {
        sdkInstance.logger.log {
            "$tag setVolume(): will try to update the media state " +
                "to isMute=$isMute"
        }
        val volume = if (isMute) 0f else 1f
        // With no prepared player there is nothing to update, so the call only logs the request
        // and returns.
        if (!::mediaPlayer.isInitialized) return
        mediaPlayer.setVolume(volume, volume)
        sdkInstance.logger.log {
            "$tag setVolume(): updated media state to isMute=$isMute"
        }
    }

    /**
     * Builds campaign meta from the payload and asks the view handler to dismiss the nudge from
     * primaryContainerLayout. NON_INTRUSIVE templates get NonIntrusiveCampaignMeta, which also
     * carries the delay; every other template gets SelfHandledCampaignMeta. Any exception is
     * logged and not rethrown, because this runs on the task handler.
     */
    private fun showVideoNudge(primaryContainerLayout: RelativeLayout) {
        try {
            sdkInstance.logger.log(1) {
                "$tag createView(): onErrorListener(): handling error"
            }
            val controller = TriggeredInAppHelper.getControllerForInstance(sdkInstance).getViewHandler()
            val payload = payload
            // Narrows the inherited payload to NativeCampaign; any other type ends in the catch
            // below and is only logged.
            if (payload !is NativeCampaign) {
                throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
            }
            val meta: SelfHandledCampaignMeta = if (payload.templateType == "NON_INTRUSIVE") {
                NonIntrusiveCampaignMeta(
                    instanceId = sdkInstance.instanceMeta.instanceId,
                    campaignId = payload.campaignId,
                    triggerEvent = getTriggerEvent(payload),
                    maxCount = payload.maxCount,
                    delay = payload.delay,
                    priority = payload.priority,
                    type = payload.templateType,
                    deliveryType = payload.deliveryType,
                    expiryTime = payload.expiryTime,
                    customPayload = payload.customPayload
                )
            } else {
                SelfHandledCampaignMeta(
                    instanceId = sdkInstance.instanceMeta.instanceId,
                    campaignId = payload.campaignId,
                    triggerEvent = getTriggerEvent(payload),
                    maxCount = payload.maxCount,
                    priority = payload.priority,
                    type = payload.templateType,
                    deliveryType = payload.deliveryType,
                    expiryTime = payload.expiryTime,
                    customPayload = payload.customPayload
                )
            }
            sdkInstance.logger.log {
                "$tag createView(): onErrorListener(): dismiss ${payload.campaignId}"
            }
            controller.dismissOnError(
                context,
                meta,
                primaryContainerLayout
            )
        } catch (ex: Throwable) {
            sdkInstance.logger.log(1, ex) {
                "$tag createView(): onErrorListener(): "
            }
        }
    }
}
