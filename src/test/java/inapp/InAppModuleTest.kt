/*
 * Runs the in-app module against the stub server's campaign file. The tests cover campaign sync
 * into the cache and evaluator, display after a triggering event, statistics for campaigns
 * triggered while the user is away, asset storage and the global visible-campaign cache. openApp
 * allows in-app messages in the remote config, restarts the SDK, sets up an activity and idles.
 * texts collects every TextView's text under a view, so tests can look for the campaign title.
 */
package inapp

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.trigger.InstanceManager
import app.trigger.model.CampaignModule
import compliance.CoreInternalHelper
import events.Properties
import inapp.cache.InAppFileManager
import inapp.cache.InAppGlobalCache
import inapp.triggered.InAppModule
import inapp.visible.VisibleCampaign
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import testing.Sdk
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InAppModuleTest {

    private val server = StubServer(File("stubs/server/campaigns.json")).start()

    @After
    fun stopServer() = server.stop()

    /** The app started with in-app messages allowed, and opened on an activity. */
    private fun openApp(): Pair<app.sdk.model.SdkInstance, ActivityController<Activity>> {
        // The config is set before the restart, so the instance starts with it.
        server.setConfig(Sdk.APP_ID, JSONObject().put("in_s", "allowed"))
        val instance = Sdk.restart(server)!!
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Sdk.idle()
        return instance to activity
    }

    /**
     * Button is a TextView, so button labels are included; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theCampaignListIsSyncedIntoTheCacheAndTheEvaluator() {
        val (instance, _) = openApp()
        assertEquals(1, server.received("inapp_meta").size)
        val cache = InAppModule.getCache(instance)
        // All three campaigns are cached in file order, but only welcome is pending and has a
        // trigger path in the evaluator.
        assertEquals(listOf("welcome", "intro_video", "broken_image"), cache.campaigns.map { it.campaignMeta.campaignId })
        assertEquals(listOf("welcome"), cache.pendingCampaigns.map { it.campaignMeta.campaignId })
        assertEquals(
            listOf("welcome"),
            InstanceManager.getEvaluator(Sdk.app, instance).getCampaignPaths(CampaignModule.IN_APP).map { it.campaignId }
        )

        // Clearing the module's data drops its campaigns, trigger paths and asset files.
        val files = InAppFileManager(Sdk.app, instance)
        // One asset is downloaded first, so the clear has files to remove.
        files.downloadAssets("welcome", mapOf("img/banner.png" to server.baseUrl + "media/banner.png"))
        InAppDataCleaner.clearData(Sdk.app, instance)
        Sdk.idle()
        // This checks the parent of welcome's asset folder, so the clear is expected to remove the
        // directory that holds the campaign folders.
        assertFalse(File(files.getHtmlAssetPath("welcome")).parentFile!!.exists())
        assertTrue(InAppModule.getCache(instance).campaigns.isEmpty())
        assertTrue(InstanceManager.getEvaluator(Sdk.app, instance).getCampaignPaths(CampaignModule.IN_APP).isEmpty())
    }

    @Test
    fun anEventCompletingATriggerShowsTheFetchedCampaign() {
        val (instance, activity) = openApp()
        CoreInternalHelper.instance.trackEvent(Sdk.app, instance, "add_to_cart", Properties().addAttribute("item", "shoe"))
        Sdk.idle()
        // The event that completes welcome's trigger makes exactly one campaign request, and that
        // request carries the event.
        val request = server.received("inapp_campaign").single()
        assertEquals("add_to_cart", request.body!!.getJSONObject("event").getString("name"))
        assertTrue(texts(activity.get().findViewById<View>(android.R.id.content)!!).contains("Welcome to Kanmo"))
        assertEquals(setOf("welcome"), InAppModule.getCache(instance).visibleCampaignIds)

        // The campaign on screen is not shown a second time.
        CoreInternalHelper.instance.trackEvent(Sdk.app, instance, "add_to_cart", Properties())
        Sdk.idle()
        // The title appears once, so the second add_to_cart added no copy while welcome is
        // visible.
        assertEquals(1, texts(activity.get().findViewById<View>(android.R.id.content)!!).count { it == "Welcome to Kanmo" })
    }

    @Test
    fun aCampaignTriggeredWhileTheUserIsAwayIsCountedAndUploaded() {
        val (instance, activity) = openApp()
        // Pausing and stopping the only activity puts the app in the background before the event.
        activity.pause().stop()
        Sdk.idle()
        CoreInternalHelper.instance.trackEvent(Sdk.app, instance, "add_to_cart", Properties())
        Sdk.idle()
        // No campaign is fetched while the user is away.
        assertTrue(server.received("inapp_campaign").isEmpty())
        // A second activity is run through start and stop, and after this the stats request goes
        // out.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        Sdk.idle()
        val stats = server.received("inapp_stats").single().body!!.getJSONObject("stats")
        // The trigger while away is counted once against welcome.
        assertEquals(1, stats.getJSONObject("welcome").getInt("TRIGGERED_CONDITION_USER_NOT_ON_APP"))
    }

    @Test
    fun anEventBeforeTheFirstActivityReachesTheEvaluator() {
        val (_, activity) = openApp()
        activity.pause().stop()
        // The SDK is restarted while no activity is started, so the event arrives before any
        // activity on the new instance.
        val instance = Sdk.restart(server)!!
        CoreInternalHelper.instance.trackEvent(Sdk.app, instance, "add_to_cart", Properties())
        Sdk.idle()
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        Sdk.idle()
        val stats = server.received("inapp_stats").last().body!!.getJSONObject("stats")
        assertEquals(1, stats.getJSONObject("welcome").getInt("TRIGGERED_CONDITION_USER_NOT_ON_APP"))
    }

    @Test
    fun assetsAreKeptPerCampaignAndPathsLeavingTheFolderAreRefused() {
        val instance = Sdk.restart(server)!!
        val files = InAppFileManager(Sdk.app, instance)
        val banner = server.baseUrl + "media/banner.png"
        // Three assets are requested and two are saved; the "../escape.png" entry would leave the
        // campaign folder and is refused.
        assertEquals(2, files.downloadAssets("c1", mapOf("img/banner.png" to banner, "../escape.png" to banner, "top.png" to banner)))
        val folder = File(files.getHtmlAssetPath("c1"))
        assertTrue(File(folder, "img/banner.png").exists())
        assertTrue(File(folder, "top.png").exists())
        assertFalse(File(folder.parentFile.parentFile, "escape.png").exists())
        // An image URL is fetched and returned for a different campaign id.
        assertTrue(files.getImageFromUrl(Sdk.app, banner, "c2") != null)
        files.deleteHtmlAssetsForCampaignIds(setOf("c1"))
        assertFalse(folder.exists())
        // A URL the server cannot serve gives null.
        assertNull(files.getImageFromUrl(Sdk.app, server.baseUrl + "media/missing.png", "c3"))
    }

    @Test
    fun visibleCampaignsArePerAppIdAndViewsAreKeptOnTvOnly() {
        val instance = Sdk.restart(server)!!
        // Outside TV mode the view is not cached.
        InAppGlobalCache.cacheVisibleCampaignView(instance, Sdk.app, "mine", View(Sdk.app))
        assertTrue(InAppGlobalCache.campaignViews.isEmpty())
        shadowOf(Sdk.app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        InAppGlobalCache.campaignList.add(VisibleCampaign(Sdk.APP_ID, "mine"))
        InAppGlobalCache.campaignList.add(VisibleCampaign("OTHER_APP", "theirs"))
        // Only entries with the instance's app id come back, so OTHER_APP's campaign is left out.
        assertEquals(setOf("mine"), InAppGlobalCache.getAllVisibleInAppForInstance(instance).keys)
        InAppGlobalCache.cacheVisibleCampaignView(instance, Sdk.app, "mine", View(Sdk.app))
        // After the switch to TV mode, the same call caches the view.
        assertEquals(setOf("mine"), InAppGlobalCache.campaignViews.keys)
    }
}
