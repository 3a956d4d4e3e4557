/*
 * Renders campaigns from the stub server's campaign file over a Robolectric activity and checks
 * the view tree, the ways a campaign is dismissed and how a failure is reported. Each test goes
 * through show, which restarts the SDK against the server, brings up an activity, asks the
 * campaign repository for a test campaign and returns that activity's content frame. views then
 * flattens the frame, so assertions can pick widgets by type. The video test registers media
 * metadata before calling show, because the player is built while the campaign renders.
 */
package app.inapp.view

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.sdk.model.SdkInstance
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar
import compliance.CoreInternalHelper
import inapp.triggered.InAppModule
import inapp.widget.NudgeVideoView
import lifecycle.ApplicationObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stub.StubServer
import testing.Sdk
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InAppViewTest {

    /**
     * Each test instance starts its own server, and stopServer shuts it down after every test.
     */
    private val server = StubServer(File("stubs/server/campaigns.json")).start()

    @After
    fun stopServer() = server.stop()

    /**
     * Walks the tree depth-first, parent before children, with the root included; a frame holding
     * a text and a button yields [frame, text, button].
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Shows the campaign of the data file, as a test campaign, over an activity. */
    private fun show(campaignId: String): Pair<SdkInstance, FrameLayout> {
        // The activity is set up and the queue idled before the campaign is requested, so the
        // campaign has a resumed activity to draw into; the content frame is then read from that
        // same activity.
        val instance = Sdk.restart(server)!!
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Sdk.idle()
        InAppModule.getCampaignRepository(instance).showTestCampaign(Sdk.app, campaignId)
        Sdk.idle()
        return instance to activity.findViewById<FrameLayout>(android.R.id.content)!!
    }

    @Test
    fun aPopUpIsRenderedOverTheActivityAndItsButtonDismissesIt() {
        val (instance, content) = show("welcome")
        val shown = views(content)
        // Button extends TextView, so buttons are filtered out to reach the title text.
        assertEquals("Welcome to Kanmo", shown.filterIsInstance<TextView>().first { it !is Button }.text.toString())
        val button = shown.filterIsInstance<Button>().single()
        assertEquals("Shop now", button.text.toString())
        assertTrue(button.isFocused)
        assertEquals(5, shown.filterIsInstance<MoERatingBar>().single().numStars)
        // Only image views holding a bitmap count; a width above zero shows the banner image was
        // fetched and decoded.
        val banner = shown.filterIsInstance<ImageView>().mapNotNull { it.drawable as? BitmapDrawable }
        assertTrue(banner.any { it.bitmap.width > 0 })
        assertEquals(setOf("welcome"), InAppModule.getCache(instance).visibleCampaignIds)

        // Clicking the only button removes the pop-up from the content frame and also clears the
        // set of visible ids.
        button.performClick()
        Sdk.idle()
        assertEquals(0, content.childCount)
        assertTrue(InAppModule.getCache(instance).visibleCampaignIds.isEmpty())
    }

    @Test
    fun theBackKeyDismissesAPopUpAndTracksTheDismissal() {
        val (instance, content) = show("welcome")
        // The key events go to the activity the SDK tracks as current, which is the one the pop-up
        // was attached to.
        val activity = ApplicationObserver.currentActivity!!.get()!!
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        Sdk.idle()
        assertEquals(0, content.childCount)
        // The back press is consumed by the pop-up, so the activity is not left finishing.
        assertFalse(activity.isFinishing)
        // The dismissal only reaches the server after a batch sync sends the stored event.
        CoreInternalHelper.instance.scheduleBatchSync(Sdk.app, instance)
        Sdk.idle()
        assertTrue(server.received("report").any { it.body.toString().contains("popup_dismissed") })
    }

    @Test
    fun aVideoNudgeGetsItsPlayerAndControls() {
        // The video is expected at this path. Metadata is keyed on this file's data source, so the
        // retriever reports 640 by 360 with audio when the player reads it.
        val video = File(Sdk.app.filesDir, "moengage/${Sdk.APP_ID}/intro_video/intro.mp4")
        val source = DataSource.toDataSource(Sdk.app, Uri.fromFile(video))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        val (_, content) = show("intro_video")
        val shown = views(content)
        val player = shown.filterIsInstance<NudgeVideoView>().single()
        // The controls are the second child of the player's parent.
        val controller = (player.parent as ViewGroup).getChildAt(1) as ViewGroup
        // Play, pause, mute and unmute; only mute shows until the video plays.
        assertEquals(4, controller.childCount)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE), (0 until 4).map { controller.getChildAt(it).visibility })
        // Muting before the video is prepared swaps the buttons and does not crash.
        controller.getChildAt(2).performClick()
        assertEquals(View.VISIBLE, controller.getChildAt(3).visibility)
        assertTrue(video.exists())
        // The frame takes the video's size; the nudge sits at the bottom of the content.
        assertEquals(360, (player.parent as FrameLayout).minimumHeight)
        assertEquals(Gravity.BOTTOM, (content.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity)

        // A prepared video starts: pause shows, play hides.
        shadowOf(player).onPreparedListener.onPrepared(MediaPlayer())
        assertTrue(player.isPlaying)
        assertEquals(listOf(View.GONE, View.VISIBLE), (0 until 2).map { controller.getChildAt(it).visibility })
    }

    @Test
    fun anImageThatCannotBeFetchedIsReportedAndNothingShows() {
        // The campaign's image fetch fails, so nothing is attached to the content frame.
        val (instance, content) = show("broken_image")
        assertEquals(0, content.childCount)
        // single also proves exactly one delivery failure was recorded; its reason code is
        // compared exactly as given.
        val failure = InAppModule.getCache(instance).testEvents.map { it.dataPoint }.single { it.name == "DELIVERY_FAILURE" }
        assertEquals("IMP_IMG_FTH_FLR", failure.payload.getString("reason"))
        assertTrue(InAppModule.getCache(instance).testEvents.none { it.dataPoint.name == "TEST_INAPP_SHOWN" })
    }
}
