/*
 * Rating option with a numeric value, a description and selected/unselected appearances.
 */
package app.sdk.rating

data class RatingIcon(
    val value: Int,
    val description: String,
    val selectedState: RatingIconState,
    val unselectedState: RatingIconState,
)
