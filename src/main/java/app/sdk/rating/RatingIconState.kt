/*
 * Appearance of a rating icon in one state: its style and icon string.
 */
package app.sdk.rating

import app.sdk.style.RatingIconStyle

data class RatingIconState(
    val style: RatingIconStyle,
    val icon: String,
)
