package richpush

/**
 * The rich push templates this app can show, collapsed and expanded.
 */
object RichPushTypes {
    /**
     * The same as the expanded set, minus imageCarousel.
     */
    fun supportedCollapsedTypes(): Set<String> = setOf("stylizedBasic", "imageBanner", "timer", "timerWithProgressbar")

    fun supportedExpandedTypes(): Set<String> =
        setOf("stylizedBasic", "imageBanner", "imageCarousel", "timer", "timerWithProgressbar")
}
