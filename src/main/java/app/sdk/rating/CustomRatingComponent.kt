/*
 * Rating component that passes null and its style to BaseComponent and carries an untyped map of
 * rating icons. Its toString shows the base component's string under the label "style".
 */
package app.sdk.rating

import app.model.BaseComponent
import app.style.RatingStyle

class CustomRatingComponent (
    style: RatingStyle,
    val ratingIcons: Map<*, *>,
) : BaseComponent(null, style) {

    override fun toString(): String {
        return "CustomRatingComponent{" +
                "style=" + super.toString() +
                ",ratingIcons=" + ratingIcons +
                "}"
    }
}
