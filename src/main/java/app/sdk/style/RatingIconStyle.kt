package app.sdk.style

/**
 * How a custom rating icon looks in one state: its colour ("#RRGGBB").
 */
data class RatingIconStyle(val color: String?)
