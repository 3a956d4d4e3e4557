package push

import android.content.Context
import app.sdk.model.SdkInstance
import app.sdk.model.TokenType
import compliance.SdkComponentCache

object PushTokenHelper {
    /**
     * Hands a stored FCM token on while the device is not registered with it.
     */
    fun updateTokenIfRequired(context: Context, sdkInstance: SdkInstance) {
        val repository = SdkComponentCache.getApiHandler(context, sdkInstance)
        // Nothing is processed when the device is already registered or no FCM token is stored; a
        // blank token counts as none.
        if (repository.isDeviceRegistered() || repository.getPushTokens().fcmToken.isBlank()) return
        SdkComponentCache.getCoreController(sdkInstance).getPushTokenHandler().processToken(context, TokenType.FCM)
    }
}
