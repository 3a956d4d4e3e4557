/*
 * Builds and registers an SDK instance from the builder's app id and init config, then queues one
 * initialisation task on that instance's task handler and returns the instance straight away. The
 * task runs a fixed sequence: it reconciles the storage encryption state, enables the debugger
 * module, sets the network encryption key, applies any passed compliance state, enables
 * networking, loads config from disk, caches platform info, syncs remote config and runs the
 * post-initialisation hooks. Later steps read what earlier ones wrote, such as
 * sdkInstance.sdkConfig. State is shared through SdkComponentCache and PlatformInfoCache, and the
 * final app-id update is posted to the main handler.
 */
package sdk.init

import state.ModuleType
import logger.model.DebuggerLogConfig
import app.config.DefaultRules
import app.config.SdkConfigLoader
import compliance.ComplianceHelper
import compliance.SdkComponentCache
import compliance.SdkInstanceRegistry
import config.LevelSettings
import config2.LogConfig
import com.moengage.core.MoEngage
import android.content.Context
import utils.SdkUtils
import utils.ThreadUtils
import types.CampaignType
import types.SdkState
import environment.EnvironmentType
import logger.getSerializedEncodedData
import logger.isDebuggerLogEnabled
import logger.Logger
import logger.ModuleManager
import tasks.SdkTask
import executor.ExecutorManager
import global.PlatformInfoCache
import core.DebugConfig
import push.PushTokenHelper
import inapp.triggered.InAppModule
import storage2.MigrationHandler
import storage2.StorageProvider
import storage2.StorageUtils
import lifecycle.ApplicationObserver
import app.sdk.model.InstanceInfo
import app.sdk.model.SdkInstance
import app.sdk.model.StorageEncryptionState

internal class InitialisationHandler {

    private val tag = "Core_InitialisationHandler"

    /**
     * Guards initialiseSdk so that concurrent calls build, register and queue their instances one
     * at a time.
     */
    private val lock = Any()

    internal fun initialiseSdk(
        moEngage: MoEngage,
        isAppInForeground: Boolean,
        currentSdkState: SdkState?
    ): SdkInstance? {
        synchronized(lock) {
            val builder = moEngage.builder

            val context: Context = builder.application.applicationContext

            // Set from the build type on every call, before the app id check, so even a call that
            // later throws or is rejected updates the flag.
            DebugConfig.setDebugEnabled(SdkUtils.isDebugBuild(context))

            if (builder.appId.isBlank()) {
                // It is mandatory that app-id should not be blank
                throw IllegalStateException("App-Id is empty, SDK cannot be initialised.")
            }

            // For example, environment DEFAULT in a debug build gives true, so getBaseUrl below
            // gets the test flag; LIVE gives false whatever the build type.
            val isTestEnvironment = isTestEnvironment(context, builder.initConfig)

            // The URL is written into builder.initConfig, which is the same object handed to
            // SdkInstance on the next step, so the instance sees it.
            builder.initConfig.baseUrl =
                SdkUtils.getBaseUrl(builder.appId, isTestEnvironment)

            val sdkInstance = SdkInstance(InstanceInfo(
                builder.appId, isAppInForeground, isTestEnvironment
            ), builder.initConfig, DefaultRules.create())

            // When registration is refused, nothing is queued and the application observer is not
            // registered; the caller gets null instead of an instance.
            if (!SdkInstanceRegistry.register(sdkInstance)) {
                Logger.logDefault {
                    "$tag initialiseSdk() : Max instance count reached, rejecting instance. " +
                        "App-id: ${sdkInstance.instanceMeta.appId}"
                }
                return null
            }

            // Only queued here; the storage, config and sync work runs whenever the task handler
            // executes it, not inside this lock. The handler is passed as an explicit argument so
            // the private helpers are called on this object.
            sdkInstance.taskHandler.addTask(SdkTask("INITIALISATION", true) {
                runInitialisationTask(
                    sdkInstance,
                    this@InitialisationHandler,
                    moEngage,
                    context,
                    currentSdkState
                )
            })

            // A completion callback on the same task handler, which hands the application to the
            // core controller unless the campaign type is SEGMENT.
            sdkInstance.taskHandler.addOnComplete {
                sendRegistrationIfNeeded(builder, sdkInstance)
            }

            ApplicationObserver.register(builder.application)
            // Wrapped so that a failure while serialising InitConfig for the log is only logged
            // and the registered instance is still returned.
            try {
                sdkInstance.logger.log(3) {
                    "$tag initialiseSdk() : SDK version : ${SdkUtils.getSdkVersion()}"
                }
                sdkInstance.logger.log(3) {
                    "$tag initialiseSdk() : InitConfig: ${getSerializedEncodedData(
                        InitConfig.serializer(),
                        sdkInstance.initConfig
                    )}"
                }
                sdkInstance.logger.log(3) {
                    "$tag initialiseSdk(): Is SDK initialised on main thread: ${SdkUtils.isMainThread()}"
                }
            } catch (throwable: Throwable) {
                sdkInstance.logger.log(1, throwable) { "$tag initialiseSdk() : " }
            }
            return sdkInstance
        }
    }

    private fun runInitialisationTask(
        sdkInstance: SdkInstance,
        initialisationHandler: InitialisationHandler,
        moEngage: MoEngage,
        context: Context,
        currentSdkState: SdkState?
    ) {
        sdkInstance.logger.log(3) { "${initialisationHandler.tag} initialiseSdk() : initialisation started" }

        // Runs first, so any migration or clearing of stored data has happened before the config
        // is read from disk further down.
        initialisationHandler.setUpStorage(moEngage, sdkInstance)

        ModuleManager.enableModule(context, sdkInstance, ModuleType.SDK_DEBUGGER)

        DebuggerInitialiser().initialise(context, sdkInstance)

        initialisationHandler.updatePushToken(context, sdkInstance)

        // Compliance state is applied only when the caller passed a non-null state.
        currentSdkState?.let {
            ComplianceHelper(sdkInstance).updateSdkState(context, it)
        }

        SdkComponentCache.getNetworkController(sdkInstance).sdkStatus.isEnabled = true

        initialisationHandler.loadConfigurationFromDisk(context, sdkInstance)

        initialisationHandler.updatePlatformInfoCache(context, sdkInstance)

        // Must follow loadConfigurationFromDisk, because it reads
        // sdkInstance.sdkConfig.syncConfig, which that step assigns.
        initialisationHandler.syncRemoteConfigIfRequired(context, sdkInstance)

        initialisationHandler.onSdkInitialised(context, sdkInstance)
    }

    private fun sendRegistrationIfNeeded(builder: MoEngage.Builder, sdkInstance: SdkInstance) {
        if (builder.initConfig.campaignType != CampaignType.SEGMENT) {
            SdkComponentCache.getCoreController(sdkInstance).setApplication(builder.application)
        }
    }

    /**
     * The when covers all three environment values with no else branch, so only DEFAULT depends on
     * the build type.
     */
    private fun isTestEnvironment(context: Context, initConfig: InitConfig): Boolean {
        return when (initConfig.environment.environment) {
            EnvironmentType.LIVE -> false
            EnvironmentType.TEST -> true
            EnvironmentType.DEFAULT -> SdkUtils.isDebugBuild(context)
        }
    }

    /**
     * Loads the SDK configuration freshly from the disk
     */
    private fun loadConfigurationFromDisk(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag loadConfigurationFromDisk(): " }

            // The loaded config is kept in a var because it may be replaced below before it is
            // stored on the instance.
            var sdkConfig = SdkConfigLoader().load(context, sdkInstance)
            val syncState = SdkComponentCache.getApiHandler(context, sdkInstance).syncState
            if (isDebuggerLogEnabled(
                    syncState,
                    ThreadUtils.currentTimeMillis()
                )
            ) {
                // While the saved debugger-logging window is still active, the config loaded from
                // disk is kept and only its level settings are overridden from the saved sync
                // state, with logging forced on.
                sdkConfig = sdkConfig.copy(
                    levelSettings = LevelSettings(
                        syncState.level, true
                    )
                )
            } else {
                // When no debugger-logging window is active, the saved sync state is overwritten
                // with the disk config's level and enabled flag, and -1 in the third field.
                SdkComponentCache.getApiHandler(context, sdkInstance).syncState =
                    DebuggerLogConfig(
                        sdkConfig.levelSettings.level,
                        sdkConfig.levelSettings.isEnabled,
                        -1
                    )
            }
            sdkInstance.sdkConfig = sdkConfig

            // This reads the stored config, so while a debugger window is active the forced true
            // flag always enables the REMOTE_CONFIG module.
            if (sdkInstance.sdkConfig.levelSettings.isEnabled) {
                ModuleManager.enableModule(context, sdkInstance, ModuleType.REMOTE_CONFIG)
            }

            if (SdkComponentCache.getApiHandler(context, sdkInstance)
                    .shouldUpdateLogConfig
            ) {
                // When the API handler requests it, the init config's log settings are replaced
                // with level 5 and logging enabled for release builds.
                sdkInstance.initConfig.updateLogConfig(LogConfig(
                    level = 5,
                    isEnabledForReleaseBuild = true
                ))
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag loadConfigurationFromDisk(): " }
        }
    }

    private fun onSdkInitialised(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag onSdkInitialised(): will notify listeners" }
            // Sets the same flag that runInitialisationTask already set before loading config.
            SdkComponentCache.getNetworkController(sdkInstance).sdkStatus.isEnabled = true
            SdkComponentCache.getDeviceIdHandler(context, sdkInstance).refreshDeviceId()
            PushTokenHelper.updateTokenIfRequired(context, sdkInstance)
            InAppModule.getTriggeredInAppHandler(context, sdkInstance).onSdkInitialised()
            // The block is posted to the handler from ExecutorManager.getMainHandler(), so it runs
            // later on that handler's thread. An exception there is caught by
            // notifyInitialisationListeners' own try, not by this one.
            ExecutorManager.getMainHandler().post {
                notifyInitialisationListeners(sdkInstance, this)
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag onSdkInitialised() : " }
        }
    }

    private fun notifyInitialisationListeners(
        sdkInstance: SdkInstance,
        initialisationHandler: InitialisationHandler
    ) {
        try {
            Logger.logDefault {
                "${initialisationHandler.tag} onSdkInitialised() : Notifying initialisation listeners"
            }
            // The only effect besides the log line is storing this instance's app id in the global
            // PlatformInfoCache.
            PlatformInfoCache.setAppId(sdkInstance.instanceMeta.appId)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "${initialisationHandler.tag} onSdkInitialised() : " }
        }
    }

    private fun onStorageEncryptionDisabled(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "$tag onStorageEncryptionDisabled() : Storage Encryption is disabled, " +
                "will clear the encrypted data"
        }

        // Runs only when the saved state is ENCRYPTED and the config now turns encryption off.
        StorageUtils.clearEncryptedStorage(context, sdkInstance)
    }

    private fun onStorageEncryptionEnabled(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "$tag onStorageEncryptionEnabled() : Storage Encryption is enabled, " +
                "will encrypt stored data"
        }

        // Runs only when the saved state is NON_ENCRYPTED and the config now turns encryption on.
        MigrationHandler(context, sdkInstance).migrate()
    }

    /**
     * Despite its name, this method only passes a network encryption key to the API handler. It
     * returns early without a key when network data encryption is off in the init config.
     */
    private fun updatePushToken(context: Context, sdkInstance: SdkInstance) {
        val securityConfig =
            sdkInstance.initConfig.networkRequestConfig.networkDataSecurityConfig

        // SDK level configuration
        if (!securityConfig.isEncryptionEnabled) {
            // will not set the encryption key if encryption is disabled using SDK configuration
            return
        }

        // The encoded debug key is chosen when instanceMeta.isSticky is true; otherwise the
        // encoded release key is used.
        val key =
            if (sdkInstance.instanceMeta.isSticky) {
                securityConfig.encryptionEncodedDebugKey
            } else {
                securityConfig.encryptionEncodedReleaseKey
            }

        SdkComponentCache.getApiHandler(context, sdkInstance).setEncryptionKey(key)
    }

    private fun setUpStorage(engage: MoEngage, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag setUpStorage() :" }

            val context = engage.builder.application.applicationContext

            val appId = engage.builder.appId

            val storageHelper = StorageProvider.getCommonStorageHelper()

            val storageEncryptionState = storageHelper.getEncryptionState(context, appId)

            val shouldEncryptStorage =
                engage.builder.initConfig.storageSecurityConfig.storageEncryptionConfig.isStorageEncryptionEnabled

            sdkInstance.logger.log {
                "$tag setUpStorage() :  Storage encryption: saved storageEncryptionState : " +
                    "$storageEncryptionState, shouldEncryptStorage: $shouldEncryptStorage"
            }

            // The new state is saved before the migration or clear below runs, so if that step
            // throws, the saved state already holds the new value and the catch only logs.
            storageHelper.setEncryptionState(
                context, appId,
                if (shouldEncryptStorage) {
                    StorageEncryptionState.ENCRYPTED
                } else {
                    StorageEncryptionState.NON_ENCRYPTED
                }
            )

            // Example: saved NON_ENCRYPTED with encryption now enabled triggers migration; saved
            // ENCRYPTED with it disabled clears data. When the saved state matches the config, or
            // is neither of those two values, nothing runs.
            if (shouldEncryptStorage && storageEncryptionState == StorageEncryptionState.NON_ENCRYPTED) {
                onStorageEncryptionEnabled(context, sdkInstance)
            } else if (!shouldEncryptStorage && storageEncryptionState == StorageEncryptionState.ENCRYPTED) {
                onStorageEncryptionDisabled(context, sdkInstance)
            }

        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag setUpStorage() " }
        }
    }

    private fun syncRemoteConfigIfRequired(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log {
                "$tag syncRemoteConfigIfRequired(): will try to sync config if required"
            }
            // Whether a sync actually happens is decided by the core controller from the loaded
            // sync config; any failure is only logged.
            SdkComponentCache.getCoreController(sdkInstance).syncRemoteConfig(
                context, sdkInstance.sdkConfig.syncConfig
            )
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag syncRemoteConfigIfRequired(): " }
        }
    }

    private fun updatePlatformInfoCache(context: Context, sdkInstance: SdkInstance) {
        try {
            // Overwrites the global platform info with fresh values from the context each time an
            // instance initialises.
            PlatformInfoCache.setPlatformInfo(SdkUtils.getPlatformInfo(context))
            sdkInstance.logger.log {
                "$tag updatePlatformInfoCache(): Platform Info Cache Updated, Value: ${PlatformInfoCache.getPlatformInfo()}"
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag updatePlatformInfoCache() : " }
        }
    }

}
