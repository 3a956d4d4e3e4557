package app.trigger.model

import org.json.JSONObject

/**
 * One event of a campaign's path, with the events that may follow it. Nodes are compared by
 * identity, as they are kept in sets while they change.
 */
class PathNode(
    val actionName: String,
    val attributes: JSONObject?,
    val eventType: NodeEventType,
    val type: PathNodeType,
    var hasConditionSatisfied: Boolean,
    val nextNodes: MutableSet<PathNode>
) {
    /**
     * Prints the following nodes in full, so each node's string holds the rest of its path;
     * attributes are left out.
     */
    override fun toString() =
        "PathNode(actionName='$actionName', eventType=$eventType, type=$type, satisfied=$hasConditionSatisfied, next=$nextNodes)"
}
