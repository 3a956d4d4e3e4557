package com.moengage.pushbase.internal

import android.os.Bundle

/**
 * Push payload helpers.
 */
object t_2 {
    /**
     * The tag a campaign's notification is posted under: its campaign id.
     */
    fun n(payload: Bundle): String? = payload.getString("gcm_campaign_id")
}
