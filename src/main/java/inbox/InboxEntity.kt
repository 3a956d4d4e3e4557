package inbox

/**
 * A message kept in the inbox: its campaign, when it arrived and its payload.
 */
class InboxEntity(val campaignId: String, val receivedTime: Long, val payload: String)
