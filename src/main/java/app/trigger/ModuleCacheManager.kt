/*
 * Sends each cache operation for one SDK instance to the CampaignModuleCache registered for the
 * given module. A module must first be registered through addModuleForCampaignEvaluation; every
 * other method looks the module up and throws ModuleNotFoundException when it is absent. The
 * getters return the cache's own mutable maps and sets, not copies, so callers that change them
 * change the cache. Evaluation results go to the listener stored with the module's cache.
 */
package app.trigger

import app.sdk.model.Event
import app.sdk.model.SdkInstance
import app.trigger.exception.ModuleNotFoundException
import app.trigger.model.CampaignEvaluationListener
import app.trigger.model.CampaignModule
import app.trigger.model.CampaignPath
import app.trigger.model.FailureReason
import app.trigger.model.TriggerPoint

internal class ModuleCacheManager(private val sdkInstance: SdkInstance) {

    private val tag = "TriggerEvaluator_1.2.0_ModuleCacheManager"

    // this hashmap will hold the module and its respective cache
    private val moduleCaches = mutableMapOf<CampaignModule, CampaignModuleCache>()

    @Throws(ModuleNotFoundException::class)
    fun addCacheForCampaignPath(campaignPathInfo: CampaignPath) {
        sdkInstance.logger.log {
            "$tag addCacheForCampaignPath() : ${campaignPathInfo.campaignId}"
        }

        // The path's module must already be registered. Its campaign id is indexed into that
        // module's event maps and path map, and a path for an unregistered module is rejected
        // instead of creating a cache.
        val cache = moduleCaches[campaignPathInfo.module] ?: throw ModuleNotFoundException()
        cache.addCacheForCampaignPath(campaignPathInfo = campaignPathInfo)
    }

    @Throws(ModuleNotFoundException::class)
    fun addCampaignToPendingCampaigns(
        module: CampaignModule,
        campaignId: String,
        triggerPoint: TriggerPoint
    ) {
        sdkInstance.logger.log {
            "$tag addCampaignToPendingCampaigns() : module = $module, campaignId = $campaignId, triggerPoint = $triggerPoint"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // Keyed by campaign id, so scheduling the same campaign again overwrites its earlier
        // trigger point instead of adding a second entry.
        cache.pendingCampaigns[campaignId] = triggerPoint
    }

    @Throws(ModuleNotFoundException::class)
    fun addEventToPendingEvents(module: CampaignModule, event: Event) {
        sdkInstance.logger.log {
            "$tag addEventToPendingEvents() : module = $module, event = $event"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // pendingEvents is a set, so an event equal to one already pending is not added twice.
        cache.pendingEvents.add(event)
    }

    fun addModuleForCampaignEvaluation(
        module: CampaignModule,
        campaignEvaluationListener: CampaignEvaluationListener
    ) {
        sdkInstance.logger.log {
            "$tag addModuleForCampaignEvaluation() : module = $module"
        }
        // Registering a module that already has a cache replaces it with an empty one, dropping
        // its indexed paths, pending entries and the previous listener.
        moduleCaches[module] =
            CampaignModuleCache(
                sdkInstance = sdkInstance,
                campaignEvaluationListener = campaignEvaluationListener
            )
    }

    /**
     * this function will clear the cache
     */
    @Throws(ModuleNotFoundException::class)
    fun deleteCache(module: CampaignModule) {
        sdkInstance.logger.log {
            "$tag deleteCache() : module = $module"
        }

        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()

        // Every collection and the path-available flag are reset, but the module stays registered
        // with its listener, so later calls for it still succeed.
        cache.primaryEventCampaigns.clear()
        cache.secondaryEventCampaigns.clear()
        cache.campaignPaths.clear()
        cache.pendingCampaigns.clear()
        cache.pendingEvents.clear()
        cache.isEvaluationPathAvailable = false
    }

    @Throws(ModuleNotFoundException::class)
    fun getCampaignPaths(module: CampaignModule): MutableMap<String, CampaignPath> {
        sdkInstance.logger.log {
            "$tag getCampaignPath() : module = $module"
        }

        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // The live map is returned; adding or removing entries here also changes what evaluation
        // reads from the cache.
        return cache.campaignPaths
    }

    @Throws(ModuleNotFoundException::class)
    fun getCampaignPath(module: CampaignModule, campaignId: String): CampaignPath? {
        sdkInstance.logger.log {
            "$tag getCampaignPath() : module = $module, campaignId = $campaignId"
        }

        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // Returns null when a registered module has no indexed path for the campaign id, whereas
        // an unregistered module throws.
        return cache.campaignPaths[campaignId]
    }

    @Throws(ModuleNotFoundException::class)
    fun getCampaignsForPrimaryEvent(module: CampaignModule, eventName: String): Set<String> {
        sdkInstance.logger.log {
            "$tag getCampaignsForPrimaryEvent() : module = $module, event = $eventName"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // An event name with no indexed campaigns yields an empty set. Otherwise the cache's own
        // set is returned, so its contents change if campaigns are later added or removed.
        return cache.primaryEventCampaigns[eventName] ?: emptySet()
    }

    @Throws(ModuleNotFoundException::class)
    fun getCampaignsForSecondaryEvent(module: CampaignModule, eventName: String): Set<String> {
        sdkInstance.logger.log {
            "$tag getCampaignsForSecondaryEvent() : module = $module, event = $eventName"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        return cache.secondaryEventCampaigns[eventName] ?: emptySet()
    }

    @Throws(ModuleNotFoundException::class)
    fun getPendingCampaigns(module: CampaignModule): MutableMap<String, TriggerPoint> {
        sdkInstance.logger.log {
            "$tag getPendingCampaigns() : module = $module"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        return cache.pendingCampaigns
    }

    @Throws(ModuleNotFoundException::class)
    fun getPendingEvents(module: CampaignModule): MutableSet<Event> {
        sdkInstance.logger.log {
            "$tag getPendingEvents() :"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        return cache.pendingEvents
    }

    @Throws(ModuleNotFoundException::class)
    fun isEvaluationPathAvailable(module: CampaignModule): Boolean {
        sdkInstance.logger.log {
            "$tag isEvaluationPathAvailable() : module = $module"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // Reads the flag set by updateEvaluationPathAvailableStatus; it starts false for a new
        // cache, and deleteCache sets it back to false.
        return cache.isEvaluationPathAvailable
    }

    @Throws(ModuleNotFoundException::class)
    fun notifyCampaignEvaluationFailed(
        module: CampaignModule,
        failureReason: FailureReason,
        campaignIds: Set<String>
    ) {
        sdkInstance.logger.log {
            "$tag notifyCampaignEvaluationFailed() : module = $module, failureReason = $failureReason, campaignIds = $campaignIds"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // The listener stored when the module was registered receives the failure reason and all
        // affected campaign ids in one call.
        cache.campaignEvaluationListener.onCampaignEvaluationFailed(failureReason, campaignIds)
    }

    @Throws(ModuleNotFoundException::class)
    fun notifyCampaignEvaluationSuccess(
        module: CampaignModule,
        campaignIds: Map<String, Event>
    ) {
        sdkInstance.logger.log {
            "$tag notifyCampaignEvaluationSuccess() : module = $module, campaignIds = $campaignIds"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // The map pairs each successful campaign id with an event, and the whole map goes to the
        // listener in a single call.
        cache.campaignEvaluationListener.onCampaignEvaluationSuccess(campaignIds)
    }

    /**
     * this function remove a campaign from cache
     */
    @Throws(ModuleNotFoundException::class)
    fun removeCampaignFromCache(module: CampaignModule, campaignId: String) {
        sdkInstance.logger.log {
            "$tag removeCampaignFromCache() : module = $module, campaignId = $campaignId"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // Drops the campaign id from every event set and removes its path, but any pending trigger
        // point or events for it stay in place.
        cache.removeCampaignFromCache(campaignId)
    }

    @Throws(ModuleNotFoundException::class)
    fun removePendingCache(module: CampaignModule) {
        sdkInstance.logger.log {
            "$tag removePendingCache() : module = $module"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        // Clears only the pending campaigns and events. Unlike deleteCache, it keeps the indexed
        // paths, the event maps and the path-available flag.
        cache.pendingCampaigns.clear()
        cache.pendingEvents.clear()
    }

    @Throws(ModuleNotFoundException::class)
    fun updateEvaluationPathAvailableStatus(module: CampaignModule, isPathAvailable: Boolean) {
        sdkInstance.logger.log {
            "$tag updateEvaluationPathAvailableStatus() : module = $module, isPathAvailable = $isPathAvailable"
        }
        val cache = moduleCaches[module] ?: throw ModuleNotFoundException()
        cache.isEvaluationPathAvailable = isPathAvailable
    }
}
