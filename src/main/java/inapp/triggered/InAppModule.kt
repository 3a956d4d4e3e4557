/*
 * Keeps one of each in-app component per instance, keyed by instanceId and created lazily the
 * first time it is asked for. It also runs the module's foreground and background hooks on the
 * instance's task handler. On app open it checks that the module is enabled, notifies the
 * triggered handler, registers the trigger listener on the first open only, and then syncs meta.
 * On background it uploads stats, then either ends an expired test session or uploads the
 * session's events.
 */
package inapp.triggered

import android.content.Context
import app.sdk.model.SdkInstance
import compliance.SdkComponentCache
import inapp.cache.InAppCache
import inapp.cache.InAppRepository
import inapp.network.InAppApiManager
import inapp.network.InAppRepositoryImpl
import inapp.test.TestInAppEventProcessor
import session.SessionTerminationType

/**
 * The in-app module's parts, one of each per instance, and its hand-offs from the core.
 */
internal object InAppModule {
    /**
     * Every map is keyed by instanceId and only ever grows here, so a component, once created, is
     * reused for the life of the process.
     */
    private val caches = mutableMapOf<String, InAppCache>()
    private val repositories = mutableMapOf<String, InAppRepository>()
    private val remoteRepositories = mutableMapOf<String, InAppRepositoryImpl>()
    private val sessionControllers = mutableMapOf<String, InAppSessionController>()
    private val processors = mutableMapOf<String, TestInAppEventProcessor>()
    private val triggerRepositories = mutableMapOf<String, TriggerStatsRepository>()
    private val campaignRepositories = mutableMapOf<String, CampaignRepository>()
    private val handlers = mutableMapOf<String, TriggeredInAppHandler>()
    /**
     * Ids of instances that have opened at least once in this process; this set guards the
     * one-time listener registration.
     */
    private val openedInstances = mutableSetOf<String>()

    /**
     * Locking the map itself makes getOrPut atomic, so concurrent callers for one instance get the
     * same object. create runs inside the lock, and each map has its own lock.
     */
    private fun <T> MutableMap<String, T>.forInstance(sdkInstance: SdkInstance, create: () -> T): T =
        synchronized(this) { getOrPut(sdkInstance.instanceMeta.instanceId, create) }

    fun getCache(sdkInstance: SdkInstance) = caches.forInstance(sdkInstance) { InAppCache() }

    /**
     * Keeps the application context, so the cached repository holds no reference to an activity
     * context passed in.
     */
    fun getRepository(context: Context, sdkInstance: SdkInstance) =
        repositories.forInstance(sdkInstance) { InAppRepository(context.applicationContext, sdkInstance) }

    /**
     * Returns the same object as getRepository.
     */
    fun getStorage(context: Context, sdkInstance: SdkInstance) = getRepository(context, sdkInstance)

    /**
     * Built once per instance, using the device controller looked up with the first context
     * passed.
     */
    fun getRemoteRepository(context: Context, sdkInstance: SdkInstance) = remoteRepositories.forInstance(sdkInstance) {
        InAppRepositoryImpl(sdkInstance, InAppApiManager(sdkInstance, SdkComponentCache.getDeviceController(context, sdkInstance)))
    }

    fun getSessionController(sdkInstance: SdkInstance) = sessionControllers.forInstance(sdkInstance) { InAppSessionController(sdkInstance) }

    fun getTestInAppEventProcessor(sdkInstance: SdkInstance) = processors.forInstance(sdkInstance) { TestInAppEventProcessor(sdkInstance) }

    fun getTriggerRepository(sdkInstance: SdkInstance) = triggerRepositories.forInstance(sdkInstance) { TriggerStatsRepository(sdkInstance) }

    fun getCampaignRepository(sdkInstance: SdkInstance) = campaignRepositories.forInstance(sdkInstance) { CampaignRepository(sdkInstance) }

    fun getTriggeredInAppHandler(context: Context, sdkInstance: SdkInstance) =
        handlers.forInstance(sdkInstance) { TriggeredInAppHandler(context.applicationContext, sdkInstance) }

    /**
     * The app came to the foreground: the evaluator's paths are loaded, the module shows a general
     * campaign at each trigger point, and the campaign list is synced.
     */
    fun onAppOpen(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.taskHandler.execute {
            if (!InAppUtils.isModuleEnabled(context, sdkInstance)) return@execute
            // Set.add returns true only when the id was not yet present, so isFirstOpen is true on
            // the first open per instance and false on every later foreground.
            val isFirstOpen = synchronized(openedInstances) { openedInstances.add(sdkInstance.instanceMeta.instanceId) }
            getTriggeredInAppHandler(context, sdkInstance).onAppOpen()
            if (isFirstOpen) {
                // Because registration happens only once, repeated app opens do not stack
                // listeners. Each trigger posts showGeneralCampaign back onto the task handler,
                // using the context the trigger supplies.
                SdkComponentCache.getTriggerController(sdkInstance).addListener { triggerContext, _ ->
                    sdkInstance.taskHandler.execute { getCampaignRepository(sdkInstance).showGeneralCampaign(triggerContext) }
                }
            }
            // Runs last in the same task. CampaignRepository.syncMeta then fills the cache and
            // notifies the triggered handler.
            getCampaignRepository(sdkInstance).syncMeta(context)
        }
    }

    /**
     * The app left the foreground: the stats and the test session's events are uploaded, and an
     * expired test session ends.
     */
    fun onAppBackground(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.taskHandler.execute {
            // Stats are uploaded on every background, whatever the state of the test session.
            getTriggerRepository(sdkInstance).uploadStats(context)
            val cache = getCache(sdkInstance)
            // terminateSession uploads the test events itself. So the else branch covers only a
            // session that is still live or absent, and uploadTestEvents returns early when there
            // are no events.
            if (cache.campaignState != null && getSessionController(sdkInstance).hasTestSessionExpired(cache.campaignState)) {
                getSessionController(sdkInstance).terminateSession(context, SessionTerminationType.SESSION_TIMEOUT)
            } else {
                getCampaignRepository(sdkInstance).uploadTestEvents(context)
            }
        }
    }
}
