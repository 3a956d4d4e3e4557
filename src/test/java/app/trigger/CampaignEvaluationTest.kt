/*
 * Drives the campaign evaluator for the in-app module through CampaignController and records what
 * it reports. start restarts the SDK without a server, registers the listener and refreshes the
 * module's campaigns; save stores triggers and track feeds events, and both idle afterwards.
 * trigger builds the JSON for "primary event, then a secondary condition within a wait", and
 * filter builds one condition on an action, with an executed flag and an optional attribute rule.
 * Paths that wait for an event not to happen are settled by scheduled jobs, and runJob runs that
 * job's work directly.
 */
package app.trigger

import android.app.job.JobScheduler
import android.content.Context
import app.sdk.model.Event
import app.sdk.model.SdkInstance
import app.trigger.model.CampaignEvaluationListener
import app.trigger.model.CampaignModule
import app.trigger.model.CampaignTrigger
import app.trigger.model.FailureReason
import app.trigger.model.TriggerPoint
import config2.StorageEncryptionConfig
import executor.ExecutorManager
import config2.StorageSecurityConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.init.InitConfig
import testing.Sdk
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class CampaignEvaluationTest {

    /**
     * These lists can be appended to from the threads the evaluator calls back on while the test
     * thread reads them.
     */
    private val successes = CopyOnWriteArrayList<Map<String, Event>>()
    private val failures = CopyOnWriteArrayList<Pair<FailureReason, Set<String>>>()

    /**
     * Success receives each campaign id mapped to the reported event; failure receives a reason
     * and the campaign ids it applies to.
     */
    private val listener = object : CampaignEvaluationListener {
        override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>) {
            successes.add(eligibleCampaigns)
        }

        override fun onCampaignEvaluationFailed(campaignFailureReason: FailureReason, campaignIds: Set<String>) {
            failures.add(campaignFailureReason to campaignIds)
        }
    }

    /**
     * Read through a getter, so each use asks the current application for the service.
     */
    private val jobScheduler get() = Sdk.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    /**
     * executed true means the action must happen and false means it must not; with null attributes
     * org.json drops the attributes key, so the condition is on the action alone.
     */
    private fun filter(action: String, executed: Boolean, attributes: JSONObject? = null) =
        JSONObject().put("action_name", action).put("executed", executed).put("attributes", attributes)

    /** "[primary] then [secondary] within [waitSeconds]". */
    private fun trigger(primary: String, secondary: JSONObject, waitSeconds: Long) = JSONObject()
        .put("primary_condition", JSONObject().put("included_filters", JSONObject().put("filters", JSONArray().put(filter(primary, true)))))
        .put("secondary_condition", JSONObject().put("included_filters", secondary))
        .put("trigger_wait_time", JSONObject().put("wait_period", waitSeconds).put("unit", "seconds"))

    /**
     * The listener is registered before refreshCampaigns, so failures raised while paths load,
     * such as an expired window at start, reach the lists.
     */
    private fun start(initConfig: InitConfig = InitConfig(Sdk.APP_ID)): SdkInstance {
        val instance = Sdk.restart(null, initConfig)!!
        CampaignController.registerCampaignListener(instance, CampaignModule.IN_APP, listener)
        CampaignController.refreshCampaigns(Sdk.app, instance, CampaignModule.IN_APP)
        return instance
    }

    private fun save(instance: SdkInstance, vararg triggers: CampaignTrigger) {
        CampaignController.saveCampaigns(Sdk.app, instance, CampaignModule.IN_APP, triggers.toList())
        Sdk.idle()
    }

    private fun track(instance: SdkInstance, name: String, attributes: JSONObject = JSONObject()) {
        CampaignController.trackEvent(Sdk.app, instance, CampaignModule.IN_APP, Event(name, attributes))
        Sdk.idle()
    }

    /** What the evaluation job does when it runs, waited for. */
    private fun runJob(campaignId: String) {
        // The cast assumes ExecutorManager hands out a ThreadPoolExecutor; its completed task
        // count is sampled before the evaluation is started.
        val pool = ExecutorManager.getExecutor() as ThreadPoolExecutor
        val completed = pool.completedTaskCount
        CampaignController.evaluateInBackground(Sdk.app, campaignId, "IN_APP", TriggerPoint.SCHEDULED_JOB, null)
        // Polls every 10 ms until the pool has finished at least one more task than before, since
        // the evaluation runs on the pool and not on the caller's thread.
        while (pool.completedTaskCount == completed) Thread.sleep(10)
        Sdk.idle()
    }

    /**
     * An expiry one hour from now, well beyond any wait used in these tests.
     */
    private val inAnHour get() = System.currentTimeMillis() + 3_600_000

    /**
     * Matches a checkout whose amount attribute is greater than 10: an amount of 5 fails and 20
     * passes.
     */
    private val checkoutOverTen = filter("checkout", true, JSONObject().put("name", "amount").put("operator", "greaterThan").put("value", 10))

    @Test
    fun aPrimaryThenAMatchingSecondaryEventSucceedsWithTheFirstEvent() {
        val instance = start()
        save(instance, CampaignTrigger("cart", trigger("add_to_cart", checkoutOverTen, 3600), inAnHour))
        track(instance, "add_to_cart", JSONObject().put("item", "shoe"))
        // This checkout fails the amount rule, so the path stays open and nothing is reported.
        track(instance, "checkout", JSONObject().put("amount", 5))
        assertTrue(successes.isEmpty())
        track(instance, "checkout", JSONObject().put("amount", 20))
        assertEquals(listOf("cart"), successes.flatMap { it.keys })
        // The reported event is the primary add_to_cart with its attributes, not the checkout that
        // completed the path.
        val event = successes.single()["cart"]!!
        assertEquals("add_to_cart", event.name)
        assertEquals("shoe", event.attributes.getString("item"))
    }

    @Test
    fun aHasNotPathSucceedsWhenItsJobRunsUnlessTheEventCame() {
        val instance = start()
        save(
            instance,
            CampaignTrigger("quiet", trigger("view", filter("refund", false), 60), inAnHour),
            CampaignTrigger("bought", trigger("browse", filter("purchase", false), 60), inAnHour)
        )
        track(instance, "view")
        track(instance, "browse")
        // Ids follow the order in which the primary events arrived: view gives quiet 95000, then
        // browse gives bought 95001.
        val jobs = jobScheduler.allPendingJobs.associate { it.id to it.extras.getString("campaign_id") }
        assertEquals(mapOf(95000 to "quiet", 95001 to "bought"), jobs)
        assertEquals(60_000L, jobScheduler.getPendingJob(95000)!!.minLatencyMillis)

        // The forbidden purchase arrives inside bought's window, so bought's job reports nothing.
        track(instance, "purchase")
        runJob("bought")
        assertTrue(successes.isEmpty())
        runJob("quiet")
        // quiet never saw a refund, so its job reports success with view, its primary event.
        assertEquals(listOf(mapOf("quiet" to "view")), successes.map { it.mapValues { entry -> entry.value.name } })

        // Clearing the module's data cancels its jobs and drops its paths.
        CampaignController.initialise(Sdk.app, instance, CampaignModule.IN_APP)
        Sdk.idle()
        assertTrue(jobScheduler.allPendingJobs.isEmpty())
        assertTrue(InstanceManager.getEvaluator(Sdk.app, instance).getCampaignPaths(CampaignModule.IN_APP).isEmpty())
    }

    @Test
    fun jobIdsWrapAroundAndAreKeptAcrossRestarts() {
        val instance = start()
        // Seeding the next id at 115000 shows where the counter goes next: the assertion below
        // expects 95000, so the counter wraps back.
        InstanceManager.getEvaluator(Sdk.app, instance).saveNextJobId(115000)
        val wrap = CampaignTrigger("wrap", trigger("view", filter("purchase", false), 60), inAnHour)
        save(instance, wrap)
        track(instance, "view")
        // After the restart the next id is read from storage, so next gets 95001; reusing 95000
        // would replace the pending job and leave one job instead of two.
        val restarted = start()
        save(restarted, wrap, CampaignTrigger("next", trigger("browse", filter("purchase", false), 60), inAnHour))
        track(restarted, "browse")
        assertEquals(setOf(95000, 95001), jobScheduler.allPendingJobs.map { it.id }.toSet())
    }

    @Test
    fun anExpiredCampaignIsDeletedAndAnExpiredSecondaryPathIsReset() {
        val instance = start()
        // The expiry is one millisecond in the past, so the campaign has already expired when its
        // primary event comes.
        save(instance, CampaignTrigger("old", trigger("open", checkoutOverTen, 60), System.currentTimeMillis() - 1))
        track(instance, "open")
        assertEquals(listOf(FailureReason.CAMPAIGN_EXPIRED to setOf("old")), failures)
        assertTrue(InstanceManager.getEvaluator(Sdk.app, instance).getCampaignPaths(CampaignModule.IN_APP).none { it.campaignId == "old" })

        // The window is one second, so moving the start two minutes back puts the path far past
        // it.
        save(instance, CampaignTrigger("late", trigger("view", checkoutOverTen, 1), inAnHour))
        track(instance, "view")
        val repository = InstanceManager.getEvaluator(Sdk.app, instance)
        val path = repository.getCampaignPaths(CampaignModule.IN_APP).single { it.campaignId == "late" }
        // startTime is moved back and saved directly through the repository with no event tracked,
        // so only the restart can notice that the window lapsed.
        path.startTime = System.currentTimeMillis() - 120_000
        repository.saveCampaignPath(path)

        // The window ran out while the app was closed: the path is reset at the next start.
        failures.clear()
        val restarted = start()
        Sdk.idle()
        assertEquals(listOf(FailureReason.SECONDARY_PATH_TIME_EXPIRED to setOf("late")), failures)
        track(restarted, "checkout", JSONObject().put("amount", 20))
        // The reset path needs a new primary view first, so this checkout completes nothing.
        assertTrue(successes.isEmpty())
    }

    @Test
    fun eventsBeforeThePathsAreLoadedWaitAndAreReplayed() {
        // refreshCampaigns is not called here, so the paths are not yet loaded when add_to_cart is
        // tracked.
        val instance = Sdk.restart(null)!!
        CampaignController.registerCampaignListener(instance, CampaignModule.IN_APP, listener)
        track(instance, "add_to_cart")
        save(instance, CampaignTrigger("cart", trigger("add_to_cart", checkoutOverTen, 3600), inAnHour))
        track(instance, "checkout", JSONObject().put("amount", 20))
        // The early add_to_cart was held and replayed once the campaign was saved, so it is the
        // reported primary event.
        assertEquals(listOf("add_to_cart"), successes.map { it.getValue("cart").name })
    }

    @Test
    fun startedPathsSurviveARestartIntoEncryptedStorage() {
        val instance = start()
        // pick, pay and ship become the secondary filters, joined with "and".
        val steps = JSONArray(listOf("pick", "pay", "ship").map { filter(it, true) })
        save(
            instance,
            CampaignTrigger("cart", trigger("add_to_cart", checkoutOverTen, 3600), inAnHour),
            CampaignTrigger("chain", trigger("open", JSONObject().put("filter_operator", "and").put("filters", steps), 3600), inAnHour)
        )
        track(instance, "add_to_cart")
        // The restart turns on storage encryption, and the paths saved before it are read back
        // afterwards.
        val restarted = start(InitConfig(Sdk.APP_ID).apply {
            storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(true))
        })
        Sdk.idle()
        val paths = InstanceManager.getEvaluator(Sdk.app, restarted).getCampaignPaths(CampaignModule.IN_APP)
        assertEquals(3_600_000L, paths.single { it.campaignId == "cart" }.waitPeriod)
        // Three steps in a row keep their order through storage.
        val chain = generateSequence(paths.single { it.campaignId == "chain" }.nodes.single()) { it.nextNodes.singleOrNull() }
        assertEquals(listOf("open", "pick", "pay", "ship"), chain.map { it.actionName }.toList())
        track(restarted, "checkout", JSONObject().put("amount", 20))
        // The add_to_cart tracked before the restart is still the primary event of the cart path.
        assertEquals(listOf("add_to_cart"), successes.map { it.getValue("cart").name })
    }
}
