package com.wellarix.kanmogroup

import android.app.Application
import android.util.Log
import app.sdk.model.SdkInstance
import com.moengage.core.MoEngage
import sdk.init.InitConfig
import utils.SdkUtils

/**
 * The app's start: builds the SDK from the app's settings and initialises it.
 */
class KanmoApplication : Application() {

    /**
     * The instance that the last start initialised, or null when it was refused.
     */
    var sdkInstance: SdkInstance? = null
        private set

    override fun onCreate() {
        super.onCreate()
        start(InitConfig(getString(R.string.moe_app_id)))
    }

    /**
     * Initialises the SDK with [initConfig] against the base URL setting.
     */
    fun start(initConfig: InitConfig): SdkInstance? {
        // A set moe.base_url system property overrides the resource; it is set before the instance
        // is built.
        SdkUtils.baseUrl = System.getProperty("moe.base_url") ?: getString(R.string.moe_base_url)
        sdkInstance = MoEngage.initialise(MoEngage.Builder(this, initConfig.appId, initConfig).build())
        // The instance id logs as null when initialisation was refused.
        Log.i("KanmoApplication", "start() : app id ${initConfig.appId}, instance: ${sdkInstance?.instanceMeta?.instanceId}")
        return sdkInstance
    }
}
