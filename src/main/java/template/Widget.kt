package template

/**
 * A widget of a rich push card, e.g. an "image" with its URL as [content].
 */
class Widget(val id: Int, val type: String, val content: String)
