package inapp.cache

/**
 * An HTML campaign's assets: path to URL.
 */
class InAppAssets(val campaignId: String, val assets: Map<String, String>)
