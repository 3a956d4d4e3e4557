/*
 * Holds the parts of one test events upload: the events, query parameters, campaign meta, a batch
 * id and an optional key.
 */
package inapp.model

import org.json.JSONObject

/**
 * An upload of a test session's events.
 */
class TestEventsRequest(
    private val eventsJson: JSONObject,
    private val queryParams: JSONObject,
    private val meta: JSONObject,
    private val batchId: String,
    val networkDataEncryptionKey: String?
) {
    fun eventsJson() = eventsJson

    fun queryParams() = queryParams

    fun meta() = meta

    fun batchId() = batchId
}
