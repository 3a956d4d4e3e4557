package core

import android.os.Bundle
import compliance.SdkInstanceRegistry

object PushUtils {
    /**
     * A payload that names no app id is for the default instance.
     */
    fun preparePayload(payload: Bundle) {
        // An app id already in the payload is kept; with no instance registered, nothing is added.
        if (payload.getString(KEY_APP_ID) == null) {
            SdkInstanceRegistry.defaultInstanceId?.let { payload.putString(KEY_APP_ID, it) }
        }
    }

    const val KEY_APP_ID = "moe_app_id"
}
