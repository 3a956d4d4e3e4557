package app.trigger.model

/**
 * Whether a node's event must have happened or must not have.
 */
enum class NodeEventType {
    HAS_EXECUTED,
    /**
     * A HAS_NOT_EXECUTED node is settled when its wait job runs.
     */
    HAS_NOT_EXECUTED
}
