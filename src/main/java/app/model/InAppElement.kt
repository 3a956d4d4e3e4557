package app.model

/**
 * What a container's item holds: a container or a widget.
 */
abstract class InAppElement(val id: Int)
