/*
 * Marks a node as a path's primary event or a secondary event.
 */
package app.trigger.model

enum class PathNodeType {
    PRIMARY,
    SECONDARY
}
