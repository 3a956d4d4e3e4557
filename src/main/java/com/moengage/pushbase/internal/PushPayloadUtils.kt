package com.moengage.pushbase.internal

import android.os.Bundle

/**
 * Push payload helpers.
 */
object PushPayloadUtils {
    /**
     * The tag a campaign's notification is posted under: its campaign id.
     */
    fun getNotificationTag(payload: Bundle): String? = payload.getString("gcm_campaign_id")
}
