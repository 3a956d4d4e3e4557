package app.sdk.model

import app.config.SdkConfig
import logger.ConfigurableLogAdapter
import logger.Logger
import sdk.init.InitConfig
import tasks.TaskHandler

/**
 * One initialised SDK: its identity, the init config the app gave and the remote config
 * ([sdkConfig]) that the server sends, with its own logger and task runner.
 */
class SdkInstance(
    @JvmField val instanceMeta: InstanceInfo,
    @JvmField val initConfig: InitConfig,
    @JvmField var sdkConfig: SdkConfig
) {
    /**
     * Logs carry the instance id, so each instance's logs stay apart; the init config's log
     * settings drive the adapter.
     */
    @JvmField
    val logger: Logger = Logger.createLogger(
        "MoEngage",
        instanceMeta.instanceId,
        setOf(ConfigurableLogAdapter(initConfig.log))
    )

    /**
     * Runs this instance's work, one task at a time, in the order it was queued.
     */
    @JvmField
    val taskHandler = TaskHandler(logger)
}
