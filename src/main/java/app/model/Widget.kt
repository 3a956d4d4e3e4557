/*
 * Pairs an ItemType with the in-app element that it describes.
 */
package app.model

import app.model.enums.ItemType

data class Widget(
    val type : ItemType,
    val inAppWidget: InAppElement
)
