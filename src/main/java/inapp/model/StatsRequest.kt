package inapp.model

import org.json.JSONObject
import request.RequestMeta

/**
 * An upload of the campaigns' failure stats.
 */
class StatsRequest(meta: RequestMeta, private val stats: Stats) :
    RequestMeta(meta.uniqueId, meta.sdkVersion, meta.deviceOs, meta.queryParams, meta.networkDataEncryptionKey, meta.deviceType(), meta.appVersion()) {
    fun stats() = stats

    /** The stats by campaign id and reason: {"campaignId": {"reason": count}}. */
    class Stats(private val batchId: String, private val stats: JSONObject) {
        fun batchId() = batchId

        /**
         * Returns the object it was given, not a copy, so later changes to it show here.
         */
        fun toJson() = stats
    }
}
