/*
 * Keeps one TriggerRepository, one ModuleCacheManager and one CampaignHandler per SDK instance,
 * keyed by the instance id, and builds each one only when it is first requested. Each getter reads
 * its ConcurrentHashMap first. Only on a miss does it lock that map and check again before
 * building, so callers racing on the first request for the same id all get the same object.
 */
package app.trigger

import android.content.Context
import app.sdk.model.SdkInstance
import app.trigger.model.CampaignModule
import app.trigger.repository.TriggerRepository
import app.trigger.repository.local.LocalRepositoryImpl
import compliance.CoreInternalHelper
import java.util.concurrent.ConcurrentHashMap

internal object InstanceManager {

    /**
     * Map to hold evaluator against sdk instance id
     */
    private val evaluators = ConcurrentHashMap<String, TriggerRepository>()

    /**
     * Map to hold module cache manager against sdk instance id
     */
    private val moduleCacheManagers = ConcurrentHashMap<String, ModuleCacheManager>()

    /**
     * Map to hold trigger module instance
     */
    private val triggerModules = ConcurrentHashMap<String, CampaignHandler>()

    fun getTriggerModule(
        context: Context,
        sdkInstance: SdkInstance,
        module: CampaignModule
    ): CampaignHandler {
        val instanceId = sdkInstance.instanceMeta.instanceId
        // The module argument is used only when the handler is first built; later calls for the
        // same instance id return the cached handler whatever module they pass.
        return triggerModules[instanceId] ?:
        synchronized(triggerModules) {
            triggerModules[instanceId] ?: CampaignHandler(context, sdkInstance, module).also {
                triggerModules[instanceId] = it
            }
        }
    }

    /**
     * function to get module cache manager instance from map
     */
    fun getModuleCacheManager(sdkInstance: SdkInstance): ModuleCacheManager {
        val instanceId = sdkInstance.instanceMeta.instanceId

        return moduleCacheManagers[instanceId] ?: synchronized(moduleCacheManagers) {
            moduleCacheManagers[instanceId] ?: ModuleCacheManager(sdkInstance).also {
                moduleCacheManagers[instanceId] = it
            }
        }
    }

    /**
     * function to get evaluator instance from map
     */
    fun getEvaluator(context: Context, sdkInstance: SdkInstance): TriggerRepository {
        val instanceId = sdkInstance.instanceMeta.instanceId

        return evaluators[instanceId] ?: synchronized(evaluators) {
            // The repository and its local store keep the context from the first call for an
            // instance id; contexts passed on later calls are ignored.
            evaluators[instanceId] ?: TriggerRepository(
                sdkInstance,
                LocalRepositoryImpl(
                    context,
                    CoreInternalHelper.instance.getDataAccessor(context, sdkInstance),
                    sdkInstance
                )
            ).also {
                evaluators[instanceId] = it
            }
        }
    }
}
