/*
 * Keeps one lazily built component per SDK instance id for each kind: SdkCore,
 * AuthorizationHandler, CoreRepository, CoreController, trigger, analytics and others. Every
 * getter reads its concurrent map by instanceMeta.instanceId, and only on a miss takes that kind's
 * lock, reads again and builds. Each kind has its own lock, so building one kind never waits on
 * another kind's lookup, except where a build nests a call to another getter. Because entries are
 * keyed by id, the first SdkInstance and Context seen for an id are the ones the cached component
 * keeps; later callers with another SdkInstance object of the same id get that same component.
 */
package compliance

import analytics.AnalyticsHandler
import android.content.Context
import app.api.ApiManager
import app.api.ApiManagerImpl as RemoteRepository
import app.sdk.model.SdkInstance
import app.userdeletion.UserDeletionHandler
import authorization.AuthorizationHandler
import local.LocalRepository
import logger.LogBuffer
import repository.CoreRepository
import repository.RepositoryCache
import sdkcore.SdkCore
import storage2.MetaList
import storage2.StorageProvider
import trigger.TriggerController
import utils.SdkUtils
import java.util.concurrent.ConcurrentHashMap

open class SdkComponentCache private constructor() {

    /**
     * Double-checked lookup: the first read happens without the lock, and the second read inside
     * the lock makes sure only one SdkCore is ever built per instance id. The maps are concurrent,
     * so the unlocked read is safe while another thread puts; it only skips the lock when it finds
     * a value.
     */
    fun getSdkCore(context: Context, sdkInstance: SdkInstance): SdkCore {
        val cache = sdkCoreByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(sdkCoreLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId] ?: SdkCore(context, sdkInstance)
                // This put also runs when the locked read found an entry, so it rewrites the same
                // object under the same key and changes nothing.
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        // The `!!` cannot fail here: either the unlocked read found a value or the locked block
        // assigned one.
        return instance!!
    }

    /**
     * Same lookup as getSdkCore, but the handler is built from SdkUtils.getAppContext(context)
     * rather than the context passed in.
     */
    fun getDeviceController(context: Context, sdkInstance: SdkInstance): AuthorizationHandler {
        val cache = deviceByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(deviceLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId]
                    ?: AuthorizationHandler(SdkUtils.getAppContext(context), sdkInstance)
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * Needs no Context, since a RepositoryCache is built with no arguments.
     */
    fun getNetworkController(sdkInstance: SdkInstance): RepositoryCache {
        val cache = networkByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(networkLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId] ?: RepositoryCache()
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * Internal getter for the per-instance MetaList, built with no arguments on the first miss.
     */
    internal fun getStorage(sdkInstance: SdkInstance): MetaList {
        val cache = repositoryByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(repositoryLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId] ?: MetaList()
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * CoreInternalHelper reaches push token handling, data sync and event and attribute tracking
     * through the CoreController returned here.
     */
    fun getCoreController(sdkInstance: SdkInstance): CoreController {
        val cache = controllersByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(controllersLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId] ?: CoreController(sdkInstance)
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * The handler is built with the application context from SdkUtils.getAppContext, and the
     * instance passed on this first call is the one it logs to afterwards.
     */
    fun getDeviceIdHandler(context: Context, sdkInstance: SdkInstance): DeviceIdHandler {
        val cache = deviceIdByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(deviceIdLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId]
                    ?: DeviceIdHandler(SdkUtils.getAppContext(context), sdkInstance)
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * Unlike most getters here, LogBuffer receives the context exactly as passed, without
     * SdkUtils.getAppContext.
     */
    internal fun getInAppController(context: Context, sdkInstance: SdkInstance): LogBuffer {
        var instance = inAppByInstance[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            // This cache is guarded by the map itself rather than a separate lock object.
            synchronized(inAppByInstance) {
                instance = inAppByInstance[sdkInstance.instanceMeta.instanceId] ?: LogBuffer(context, sdkInstance)
                inAppByInstance[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    fun getTriggerController(sdkInstance: SdkInstance): TriggerController {
        val cache = triggerByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(triggerLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId] ?: TriggerController(sdkInstance)
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * The application context is worked out before the lookup, so it is computed on every call,
     * even when the cache already holds a repository.
     */
    fun getApiHandler(context: Context, sdkInstance: SdkInstance): CoreRepository {
        val ctx = SdkUtils.getAppContext(context)
        val cache = apiHandlersByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(apiHandlersLock) {
                // Building the repository calls getDeviceController while apiHandlersLock is held,
                // so deviceLock is taken inside it; getDeviceController takes no other lock, so
                // the nesting goes one way only.
                instance = cache[sdkInstance.instanceMeta.instanceId] ?: CoreRepository(
                    RemoteRepository(ApiManager(sdkInstance, getDeviceController(ctx, sdkInstance))),
                    LocalRepository(ctx, StorageProvider.getCachedStorage(ctx, sdkInstance), sdkInstance),
                    sdkInstance
                )
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * A UserDeletionHandler per instance id, kept in the map and lock named for push.
     */
    internal fun getPushController(sdkInstance: SdkInstance): UserDeletionHandler {
        val cache = pushByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(pushLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId] ?: UserDeletionHandler(sdkInstance)
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * Built with the application context, in the same way as getDeviceController.
     */
    fun getAnalyticsController(context: Context, sdkInstance: SdkInstance): AnalyticsHandler {
        val cache = analyticsByInstance
        var instance = cache[sdkInstance.instanceMeta.instanceId]
        if (instance == null) {
            synchronized(analyticsLock) {
                instance = cache[sdkInstance.instanceMeta.instanceId]
                    ?: AnalyticsHandler(SdkUtils.getAppContext(context), sdkInstance)
                cache[sdkInstance.instanceMeta.instanceId] = instance!!
            }
        }
        return instance!!
    }

    /**
     * The companion extends this class, so calls written as SdkComponentCache.getApiHandler(...)
     * run on the companion object itself, while instance is a second object; both read the maps
     * below, so they share one set of cached components.
     */
    companion object : SdkComponentCache() {
        val instance = SdkComponentCache()

        /**
         * Each map is keyed by the instance id string and paired with the lock object declared
         * after it, which is used only when that map has no entry.
         */
        private val sdkCoreByInstance = ConcurrentHashMap<String, SdkCore>()
        private val sdkCoreLock = Any()
        private val controllersByInstance = ConcurrentHashMap<String, CoreController>()
        private val controllersLock = Any()
        private val deviceByInstance = ConcurrentHashMap<String, AuthorizationHandler>()
        private val deviceLock = Any()
        private val repositoryByInstance = ConcurrentHashMap<String, MetaList>()
        private val repositoryLock = Any()
        private val deviceIdByInstance = ConcurrentHashMap<String, DeviceIdHandler>()
        private val deviceIdLock = Any()
        private val networkByInstance = ConcurrentHashMap<String, RepositoryCache>()
        private val networkLock = Any()
        private val triggerByInstance = ConcurrentHashMap<String, TriggerController>()
        private val triggerLock = Any()
        private val apiHandlersByInstance = ConcurrentHashMap<String, CoreRepository>()
        private val apiHandlersLock = Any()
        private val pushByInstance = ConcurrentHashMap<String, UserDeletionHandler>()
        private val pushLock = Any()
        private var inAppByInstance = ConcurrentHashMap<String, LogBuffer>()
        private val analyticsByInstance = ConcurrentHashMap<String, AnalyticsHandler>()
        private val analyticsLock = Any()
    }
}
