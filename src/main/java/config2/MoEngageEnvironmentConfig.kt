/*
 * Wraps one environment value in a serializable type whose serial name stays fixed regardless of
 * this package; createDefault supplies the DEFAULT environment to callers inside the module.
 */
package config2

import com.moengage.core.model.environment.MoEngageEnvironment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.MoEngageEnvironmentConfig")
class MoEngageEnvironmentConfig internal constructor(
    val environment: MoEngageEnvironment,
) {

    override fun toString(): String {
        return "MoEngageEnvironmentConfig(environment=$environment)"
    }

    companion object {
        internal fun createDefault(): MoEngageEnvironmentConfig {
            return MoEngageEnvironmentConfig(MoEngageEnvironment.DEFAULT)
        }

    }
}
