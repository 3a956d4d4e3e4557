package app.model.enums

/** How a nudge shows: over the whole screen or in a corner. */
enum class DisplayMode { FULLSCREEN, MINIMISED }

/** What an item of a container is. */
enum class ItemType { CONTAINER, WIDGET }

/** How a container lays out its items. */
enum class LayoutType { VERTICAL, HORIZONTAL }

/**
 * The kinds of widget a campaign can hold.
 */
enum class WidgetType { TEXT, FEEDBACK_TEXT, BUTTON, IMAGE, CUSTOM_RATING, RATING, VIDEO, CLOSE_BUTTON }

/** Where the close button sits. */
enum class Position { LEFT, RIGHT }

/**
 * The values match View.VISIBLE, INVISIBLE and GONE, so value can go straight to setVisibility.
 */
enum class Visibility(val value: Int) { VISIBLE(0), INVISIBLE(4), GONE(8) }
