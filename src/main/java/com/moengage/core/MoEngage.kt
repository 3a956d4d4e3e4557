package com.moengage.core

import android.app.Application
import app.sdk.model.SdkInstance
import sdk.init.InitConfig
import sdk.init.InitialisationHandler

/**
 * What an app builds to initialise the SDK: its application, app id and init config.
 */
class MoEngage(val builder: Builder) {

    /**
     * appId is held apart from initConfig; KanmoApplication passes initConfig.appId for both.
     */
    class Builder(val application: Application, val appId: String, val initConfig: InitConfig) {
        fun build() = MoEngage(this)
    }

    companion object {
        /**
         * Initialises an instance from [moEngage]; null when the registry refuses it.
         */
        fun initialise(moEngage: MoEngage): SdkInstance? =
            InitialisationHandler().initialiseSdk(moEngage, true, null)
    }
}
