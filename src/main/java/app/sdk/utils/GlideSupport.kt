package app.sdk.utils

/**
 * Whether the Glide library, which renders in-app images and GIFs, is in the app.
 */
object GlideSupport {
    /**
     * Looks the class up on each call, so a missing Glide gives false rather than a crash.
     */
    @JvmStatic
    fun isGlideAvailable(): Boolean = runCatching { Class.forName("com.bumptech.glide.Glide") }.isSuccess
}
