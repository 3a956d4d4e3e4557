package app.resources

/**
 * Resources the in-app views fall back on.
 */
object InAppResources {
    /** The close button's icon when the campaign's own cannot be had. */
    @JvmField
    val closeIcon = inapp.R.drawable.moe_inapp_close
}
