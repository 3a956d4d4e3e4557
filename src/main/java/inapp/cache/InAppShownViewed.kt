package inapp.cache

/**
 * When a campaign was last shown, and how often.
 */
class InAppShownViewed(val lastShownTime: Long, val shownCount: Int)
