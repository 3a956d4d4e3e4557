package listeners

/**
 * Hears an instance's changes; a shared listener also hears the other instances'.
 */
fun interface SdkListener {
    /**
     * The app id's data tracking was opted out ([isOptedOut]) or back in.
     */
    fun onDataTrackingPreferenceChanged(appId: String, isOptedOut: Boolean)
}
