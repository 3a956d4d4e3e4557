/*
 * Holds the in-app module's in-memory state, meaning the parsed campaign lists and assets plus
 * tracking of what is on screen. populateFromRepository is the single place that refills the
 * campaign lists from an InAppRepository. It parses each list with one fresh CampaignParser and
 * must refresh the campaign state before it builds context data. Other code changes the remaining
 * state through small add, remove and clear helpers. Collections that several threads touch are
 * Collections.synchronized views, while the campaign lists are replaced as whole lists rather than
 * edited.
 */
package inapp.cache

import android.app.Activity
import inapp.listeners.DisplayHandler
import inapp.listeners.InAppListener
import inapp.model.CampaignState
import inapp.meta.CampaignMeta as ContextData
import inapp.model.CachedCampaign as CoreCampaign
import inapp.model.DataPoint
import inapp.model.TestInAppEvent
import inapp.nudge.NudgePosition
import inapp.triggered.CurrentScreenData
import inapp.triggered.createCampaignState
import inapp.triggered.createContextData
import inapp.triggered.toCampaignMap
import logger.Logger
import java.lang.ref.WeakReference
import java.util.Collections

internal class InAppCache {

    private val tag = "InApp_8.4.0_InAppCache"

    /**
     * Listener, display handler, display flag, state and context are public and mutable, so any
     * holder of this cache may set them directly.
     */
    var inAppListener: InAppListener? = null
    var displayHandler: DisplayHandler? = null
    var currentScreenData: CurrentScreenData? = null
        private set
    var shouldDisplay: Boolean = false
    var campaignState: CampaignState? = null
    var contextData: ContextData? = null

    /**
     * Callers can only read this list; populateFromRepository is the only code shown that replaces
     * it.
     */
    var campaigns: List<CoreCampaign> = emptyList()
        private set

    var ongoingCampaigns: List<CoreCampaign> = emptyList()
        private set

    var pendingCampaigns: List<CoreCampaign> = emptyList()
        private set

    val shownCampaigns: MutableList<CoreCampaign> = ArrayList()

    var displayedIds: Set<String> = emptySet()

    var activityRef: WeakReference<Activity?> = WeakReference(null)

    /**
     * A LinkedHashMap keeps insertion order; the synchronized wrapper locks single calls only, so
     * iteration or check-then-act needs synchronized(viewedCampaigns).
     */
    val viewedCampaigns: MutableMap<String, InAppShownViewed> = Collections.synchronizedMap(LinkedHashMap())

    var assetsByCampaign: Map<String, InAppAssets> = Collections.synchronizedMap(emptyMap())
        private set

    /**
     * Maps an activity name to the set of campaign ids whose nudges show there; the inner sets are
     * plain mutable sets, so every access must hold this map's lock.
     */
    val visibleNudges: MutableMap<String, MutableSet<String>> =
        Collections.synchronizedMap(linkedMapOf())

    // To track the campaign that is currently being viewed
    val visibleCampaignIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /**
     * Queued nudge positions stay here until clearPendingNudgeCalls empties the list.
     */
    val pendingNudgeCalls: MutableList<NudgePosition> = Collections.synchronizedList(mutableListOf())

    val testEvents: MutableList<TestInAppEvent> = Collections.synchronizedList(mutableListOf())

    fun populateFromRepository(
        repository: InAppRepository,
    ) {
        val parser = CampaignParser()
        campaigns = parser.parse(repository.campaigns)
        ongoingCampaigns = parser.parse(repository.ongoingCampaigns)
        // The parsed assets are turned into a map and replace the whole field, not merged into it.
        assetsByCampaign = parser.parse(repository.assetsByCampaign).toCampaignMap()
        // The campaign state is refreshed first, so context data is built from the current state.
        updateCampaignState(repository)
        contextData = repository.createContextData(campaignState, parser)
        // Pending campaigns are parsed last, after context data exists.
        pendingCampaigns = parser.parse(repository.pendingCampaigns)
    }

    fun updateCurrentScreenData(screenData: CurrentScreenData) {
        currentScreenData = screenData
    }

    fun updateCampaignState(inAppRepository: InAppRepository) {
        campaignState = inAppRepository.createCampaignState()
    }

    fun addVisibleCampaignId(campaignId: String) {
        visibleCampaignIds.add(campaignId)
    }

    fun addTestEvent(testInAppEvent: TestInAppEvent) {
        testEvents.add(testInAppEvent)
    }

    /**
     * Data points are not stored separately; each is wrapped in a TestInAppEvent and appended to
     * testEvents.
     */
    fun storeDataPoint(dataPoint: DataPoint) {
        addTestEvent(TestInAppEvent(dataPoint))
    }

    fun addPendingNudgeCall(position: NudgePosition) {
        pendingNudgeCalls.add(position)
    }

    fun addVisibleNudge(campaignId: String, currentActivityName: String) {
        // Under the map's lock, so the check, the put and the inner set's change are one step.
        synchronized(visibleNudges) {
            if (visibleNudges.containsKey(currentActivityName)) {
                // Adding a campaign id that is already there changes nothing, because the value is
                // a set.
                visibleNudges[currentActivityName]?.add(campaignId)
            } else {
                // The first nudge for an activity creates its set, e.g. ("c1", "MainActivity")
                // yields MainActivity -> {c1}.
                visibleNudges.put(currentActivityName, mutableSetOf(campaignId))
            }
        }
    }

    fun clearPendingNudgeCalls() {
        pendingNudgeCalls.clear()
    }

    fun clearTestEvents() {
        testEvents.clear()
    }

    fun removeVisibleCampaignId(campaignId: String) {
        visibleCampaignIds.remove(campaignId)
    }

    fun removeVisibleNudge(campaignId: String, activityName: String) {
        Logger.logDefault { "$tag removeVisibleNonIntrusiveNudge() : currentActivity: $activityName, campaignId: $campaignId" }
        // An unknown activity makes this a no-op, and removing the last id leaves an empty set
        // mapped to that activity.
        synchronized(visibleNudges) { visibleNudges[activityName]?.remove(campaignId) }
    }
}
