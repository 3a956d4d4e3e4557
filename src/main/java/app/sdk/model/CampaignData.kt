/*
 * Holds a campaign's metadata and state as two separate JSON objects.
 */
package app.sdk.model

import org.json.JSONObject

class CampaignData(val campaignMeta: JSONObject, val campaignState: JSONObject)
