package inapp.model

/**
 * A campaign payload that could not be had: the status code, the body and whether the body
 * came but could not be parsed.
 */
class CampaignDataRequest(val code: Int, val payload: String, val isParseFailure: Boolean)
