package authorization

import android.content.Context
import app.api.ApiManager
import app.sdk.model.SdkInstance
import app.sdk.model.SdkStatus
import parser.ResponseMapper

/**
 * Authorizes the device with the gatekeeper and holds the token that requests carry when JWT is
 * on. A disabled SDK gets no token.
 */
class AuthorizationHandler(private val context: Context, private val sdkInstance: SdkInstance) {
    private val tag = "Core_AuthorizationHandler"

    private var token: String? = null

    /**
     * Enabled until setSdkStatus says otherwise.
     */
    private var sdkStatus = SdkStatus(true)

    @Synchronized
    fun setSdkStatus(status: SdkStatus) {
        sdkInstance.logger.log { "$tag setSdkStatus() : $status" }
        sdkStatus = status
        // Dropping the token means that, once re-enabled, the next getToken authorizes afresh.
        if (!status.isEnabled) token = null
    }

    /**
     * The device's token, authorizing the device first when it has none.
     */
    @Synchronized
    fun getToken(): String? {
        if (!sdkStatus.isEnabled) return null
        if (token == null) {
            // The network call runs under the lock, so concurrent callers wait and only one
            // authorization runs at a time.
            token = ResponseMapper().mapAuthorizeDevice(ApiManager(sdkInstance, this).authorizeDevice()).token
        }
        return token
    }
}
