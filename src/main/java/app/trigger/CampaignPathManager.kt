/*
 * Builds, walks and serializes a graph of PathNode objects that models a campaign trigger: primary
 * events are alternative entry nodes, and each is followed by one shared set of secondary events,
 * where AND is a chain through nextNodes and OR is sibling nodes in one set.
 * buildCampaignTriggeredPath turns trigger JSON into this graph, and buildTriggerCondition turns
 * it back into JSON. As events arrive, the mark methods set hasConditionSatisfied on nodes that
 * CampaignEvaluator matches, doesPathExistForCampaign searches for a satisfied route to a leaf,
 * and the reset methods clear flags. Node flags and nextNodes are changed in place, so every call
 * works on the caller's one graph.
 */
package app.trigger

import app.sdk.model.SdkInstance
import app.trigger.model.CampaignPath
import app.trigger.model.EnrichedEvent
import app.trigger.model.NodeEventType
import app.trigger.model.PathNode
import app.trigger.model.PathNodeType
import app.trigger.model.TriggerPoint
import org.json.JSONArray
import org.json.JSONObject
import java.util.Stack

/**
 * Holds no graph state of its own; all state lives in the PathNode sets that callers pass in and
 * that these methods mutate.
 */
internal class CampaignPathManager(private val sdkInstance: SdkInstance) {

    private val TAG = "TriggerEvaluator_1.2.0_CampaignPathManager"

    /**
     * Matches an EnrichedEvent against a node's action name and attributes for the mark and reset
     * methods.
     */
    private val matcher = CampaignEvaluator(sdkInstance)

    /**
     * The [appendTwoPathsWithAndOperator] takes two paths, [firstPath] and [secondPath],
     * and appends the secondPath to the end of the firstPath. It returns
     * the resulting merged path.
     * This function assumes no merge conditions according to trigger conditions
     * */
    fun appendTwoPathsWithAndOperator(
        firstPath: Set<PathNode>,
        secondPath: Set<PathNode>,
    ): Set<PathNode> {
        sdkInstance.logger.log { "$TAG appendTwoPathsWithAndOperator() : " }

        // An empty side returns the other one unchanged; when both are empty this check wins and
        // firstPath is returned.
        if (secondPath.isEmpty()) {
            sdkInstance.logger.log { "$TAG appendTwoPathsWithAndOperator() : second path is empty" }
            return firstPath
        }

        if (firstPath.isEmpty()) {
            sdkInstance.logger.log { "$TAG appendTwoPathsWithAndOperator() : first path is empty" }
            return secondPath
        }

        // Every leaf reachable from firstPath gets every node of secondPath as a next node, so
        // with primaries {P1, P2} and secondary {S}, both P1 and P2 point at the same S object.
        // firstPath's nodes are mutated in place and the set returned is firstPath itself, so the
        // input graph changes even if the result is ignored.
        val lastNodes = getLastNodesForPath(firstPath)
        for (pathNode in lastNodes) {
            for (secondPathNode in secondPath) {
                pathNode.nextNodes.add(secondPathNode)
            }
        }

        return firstPath
    }

    /**
     * The function builds campaign-triggered paths by combining primary triggered path
     * and secondary triggered path (if available) using the [appendTwoPathsWithAndOperator].
     */
    fun buildCampaignTriggeredPath(campaignTrigger: JSONObject): Set<PathNode> {
        sdkInstance.logger.log { "$TAG buildCampaignTriggeredPath() : trigger = $campaignTrigger" }

        // getJSONObject throws JSONException when primary_condition or its included_filters is
        // missing, while secondary_condition is optional and checked with has first.
        val primaryCondition = campaignTrigger.getJSONObject("primary_condition")
            .getJSONObject("included_filters")

        val primaryTriggeredPath = buildPrimaryTriggeredPath(primaryCondition)

        if (!campaignTrigger.has("secondary_condition")) {
            sdkInstance.logger.log { "$TAG buildCampaignTriggeredPath() : no secondary condition available" }
            return primaryTriggeredPath
        }

        val secondaryCondition = campaignTrigger
            .getJSONObject("secondary_condition")
            .getJSONObject("included_filters")

        val secondaryTriggeredPath = buildSecondaryTriggeredPath(secondaryCondition)

        // Primary nodes are built without next nodes, so each is a leaf here and receives the same
        // top-level secondary nodes; buildTriggerCondition relies on this sharing when it
        // serializes only the first primary node's next nodes.
        return appendTwoPathsWithAndOperator(primaryTriggeredPath, secondaryTriggeredPath)
    }

    fun buildPrimaryTriggeredCondition(eventNodes: Set<PathNode>): JSONObject {
        sdkInstance.logger.log { "$TAG buildPrimaryTriggeredCondition() : " }

        val filters = JSONArray()

        for (eventNode in eventNodes) {
            val filterObject = getFilterObject(eventNode)
            filters.put(filterObject)
        }

        sdkInstance.logger.log { "$TAG buildPrimaryTriggeredCondition() : filters = $filters" }
        // Primary nodes are alternatives, so they are always written under an or operator, each as
        // a flat filter from getFilterObject.
        return JSONObject().put("filter_operator", "or").put("filters", filters)
    }

    fun buildPrimaryTriggeredPath(primaryTrigger: JSONObject): Set<PathNode> {
        sdkInstance.logger.log { "$TAG buildPrimaryTriggeredPath() : trigger = $primaryTrigger" }

        // Primary filters are read as a flat list of events: action_name is required on each
        // entry, attributes may be absent and then becomes null, and no nesting is interpreted.
        val filters = primaryTrigger.getJSONArray("filters")
        val pathNodes = mutableSetOf<PathNode>()

        repeat(filters.length()) { index ->
            val filter = filters.getJSONObject(index)

            val actionName = filter.getString("action_name")
            val attributes = filter.optJSONObject("attributes")
            val status = filter.getExecutionStatus()

            // Each primary node starts with an empty mutable nextNodes set so
            // appendTwoPathsWithAndOperator can attach the secondary path later; a stored
            // has_condition_satisfied flag is restored, defaulting to false.
            pathNodes.add(
                PathNode(
                    actionName = actionName,
                    attributes = attributes,
                    eventType = status,
                    type = PathNodeType.PRIMARY,
                    hasConditionSatisfied = filter.optBoolean("has_condition_satisfied", false),
                    nextNodes = mutableSetOf(),
                ),
            )
        }

        return pathNodes
    }

    fun buildSecondaryTriggeredCondition(eventNodes: Set<PathNode>): JSONObject {
        sdkInstance.logger.log { "$TAG buildSecondaryTriggeredCondition() : " }

        // a single node's filters are reused when they already carry an operator, else wrapped in an [OR] operator
        if (eventNodes.size == 1) {
            sdkInstance.logger.log { "$TAG buildSecondaryTriggeredCondition() : returning single node filters" }
            val eventNode = getSecondaryNodeFilters(eventNodes.first())
            return if (eventNode.has("filter_operator")) {
                eventNode
            } else {
                JSONObject()
                    .put("filter_operator", "or")
                    .put("filters", JSONArray(setOf(eventNode)))
            }
        }

        // With several top-level secondary nodes, each branch is serialized by
        // getSecondaryNodeFilters and the branches are joined with or, mirroring how
        // buildSecondaryTriggeredPath stores an or group as sibling nodes.
        val filters = JSONArray()

        for (eventNode in eventNodes) {
            val filterObject = getSecondaryNodeFilters(eventNode)
            filters.put(filterObject)
        }

        sdkInstance.logger.log { "$TAG buildSecondaryTriggeredCondition() : filters = $filters" }
        return JSONObject().put("filter_operator", "or").put("filters", filters)
    }

    fun buildSecondaryTriggeredPath(secondaryTrigger: JSONObject): Set<PathNode> {
        sdkInstance.logger.log { "$TAG buildSecondaryTriggeredPath() : trigger = $secondaryTrigger" }

        // this means we are at the leaf node
        if (!secondaryTrigger.has("filter_operator")) {
            sdkInstance.logger.log { "$TAG buildSecondaryTriggeredPath() : trigger is of type event" }
            return setOf(
                PathNode(
                    actionName = secondaryTrigger.getString("action_name"),
                    attributes = secondaryTrigger.optJSONObject("attributes"),
                    eventType = secondaryTrigger.getExecutionStatus(),
                    type = PathNodeType.SECONDARY,
                    hasConditionSatisfied = secondaryTrigger.optBoolean("has_condition_satisfied", false),
                    nextNodes = mutableSetOf(),
                ),
            )
        }

        // A group needs both filter_operator and filters; any operator value other than or is
        // handled as and below.
        val filterOperator = secondaryTrigger.getString("filter_operator")
        val filters = secondaryTrigger.getJSONArray("filters")

        sdkInstance.logger.log { "$TAG buildSecondaryTriggeredPath() : filters = $filters, filterOperator = $filterOperator" }

        var finalPaths = setOf<PathNode>()

        // The loop processes a list of JSON objects (configs). For each config,
        // it builds a path based on the filter operator (OR or AND).
        // It accumulates paths by merging subsequent paths,
        // or appending them to the next nodes, according to the filter operator.
        repeat(filters.length()) { index ->
            val config = filters.getJSONObject(index)
            val filterNode = buildSecondaryTriggeredPath(config)

            // The first child always seeds the result; for or, later children become more
            // siblings, otherwise they are chained after the current leaves. Example: and over A,
            // B, C gives A→B→C; and over (or of A, B) then C gives A→C and B→C with one shared C
            // node; or over A, B gives {A, B}.
            finalPaths = if (filterOperator == "or" || finalPaths.isEmpty()) {
                finalPaths + filterNode
            } else {
                // toMutableSet copies only the set; the nodes inside are the same objects that
                // appendTwoPathsWithAndOperator just mutated.
                appendTwoPathsWithAndOperator(finalPaths, filterNode).toMutableSet()
            }
        }

        sdkInstance.logger.log { "$TAG buildSecondaryTriggeredPath() : path built $finalPaths" }

        return finalPaths
    }

    fun buildTriggerCondition(campaignPathInfo: CampaignPath): JSONObject {
        val paths = campaignPathInfo.nodes

        sdkInstance.logger.log { "$TAG buildTriggerCondition() : paths = $paths" }

        // An empty path yields an empty object rather than a condition with no filters.
        if (paths.isEmpty()) {
            sdkInstance.logger.log { "$TAG buildTriggerCondition() : campaign path is empty returning empty object" }
            return JSONObject()
        }

        val primaryCondition = buildPrimaryTriggeredCondition(paths)

        val triggerObject = JSONObject().put("primary_condition", JSONObject().put("included_filters", primaryCondition))

        sdkInstance.logger.log { "$TAG buildTriggerCondition() : primaryCondition = $triggerObject" }

        // Only the first primary node's next nodes are read, since buildCampaignTriggeredPath
        // attaches the same secondary nodes to every primary node; the wait time is written only
        // when a secondary condition exists.
        if (paths.first().nextNodes.isNotEmpty()) {
            sdkInstance.logger.log { "$TAG buildTriggerCondition() : adding secondary condition" }
            triggerObject.put("trigger_wait_time", buildWaitPeriod(campaignPathInfo.waitPeriod))
            triggerObject.put(
                "secondary_condition",
                JSONObject().put("included_filters", buildSecondaryTriggeredCondition(paths.first().nextNodes)),
            )
        }

        sdkInstance.logger.log { "$TAG buildTriggerCondition() : built condition $triggerObject" }
        return triggerObject
    }

    fun doesContainHasNotEvent(campaignPathNodes: Set<PathNode>): Boolean {
        sdkInstance.logger.log { "$TAG doesContainHasNotEvent() : " }

        if (campaignPathNodes.isEmpty()) {
            sdkInstance.logger.log { "$TAG doesContainHasNotEvent() : no nodes available, returning false" }
            return false
        }

        // Walks every node reachable from the given set depth first: the first pass pushes the
        // roots and each later pass pushes the children of the node just popped, so a node shared
        // by several parents is visited once per parent. Returns true on the first
        // HAS_NOT_EXECUTED node and false once the stack is empty.
        var pathNodes = campaignPathNodes
        val queue = Stack<PathNode>()

        while (true) {
            queue.addAll(pathNodes)

            if (queue.isEmpty()) break

            val node = queue.pop()

            if (node.eventType == NodeEventType.HAS_NOT_EXECUTED) {
                sdkInstance.logger.log { "$TAG doesContainHasNotEvent() : event type hasNot, returning true" }
                return true
            }

            pathNodes = node.nextNodes
        }

        sdkInstance.logger.log { "$TAG doesContainHasNotEvent() : no hasNot event found" }
        return false
    }

    fun doesPathExistForCampaign(
        triggerPoint: TriggerPoint,
        campaignPaths: Set<PathNode>,
    ): Boolean {
        // The outer loop pushes the next nodes of whichever node advanced the path; the inner loop
        // pops until a node advances, returns true when an advancing node is a leaf, or returns
        // false on an empty stack. Nodes still on the stack are other branches, so a dead branch
        // falls back to its siblings and earlier alternatives.
        var paths = campaignPaths
        sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : triggerPoint = $triggerPoint" }

        val queue = Stack<PathNode>()

        while (true) {
            queue.addAll(paths)

            // next nodes are only queued when a node moves the path forward
            while (true) {
                if (queue.isEmpty()) {
                    sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : no path exist" }
                    return false
                }

                val currentNodeData = queue.pop()

                // A node whose type is neither PRIMARY nor SECONDARY is popped and dropped without
                // advancing.
                if (currentNodeData.type == PathNodeType.PRIMARY) {
                    sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : processing primary node" }
                    // Means primary condition not satisfied, as we merge both primary and secondary events path if available into one path
                    if (!currentNodeData.hasConditionSatisfied) {
                        sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : node not matched, continue with next primary node" }
                        continue
                    }

                    sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : node matched, checking for next nodes" }

                    // Means path found and all primary events are satisfied
                    if (currentNodeData.nextNodes.isEmpty()) {
                        sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : path found with primary events only" }
                        return true
                    }

                    paths = currentNodeData.nextNodes
                    break
                } else if (currentNodeData.type == PathNodeType.SECONDARY) {
                    sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : processing secondary node" }

                    // A HAS_EXECUTED node advances only once its event was seen; a
                    // HAS_NOT_EXECUTED node advances only while its event was not seen and the
                    // check runs from a scheduled job, so for any other trigger point such a node
                    // blocks its branch.
                    when (currentNodeData.eventType) {
                        NodeEventType.HAS_EXECUTED -> {
                            sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : eventType hasExecuted" }

                            if (!currentNodeData.hasConditionSatisfied) {
                                sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : node not matched checking for other path" }
                                continue
                            }

                            sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : node matched, checking for next nodes" }

                            if (currentNodeData.nextNodes.isEmpty()) {
                                sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : path found for secondary events" }
                                return true
                            }

                            paths = currentNodeData.nextNodes
                            break
                        }

                        NodeEventType.HAS_NOT_EXECUTED -> {
                            sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : eventType hasNotExecuted" }

                            // For this type a satisfied flag means the event did happen, because
                            // markMatchingSecondaryNodesForEvent sets it on any match, so this
                            // branch cannot succeed.
                            if (currentNodeData.hasConditionSatisfied) {
                                sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : node matched, checking for other path if any" }
                                continue
                            }

                            if (triggerPoint != TriggerPoint.SCHEDULED_JOB) {
                                continue
                            }

                            sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : proceeding with next nodes as trigger point is scheduled job" }

                            if (currentNodeData.nextNodes.isEmpty()) {
                                sdkInstance.logger.log { "$TAG doesPathExistForCampaign() : path found for secondary events" }
                                return true
                            }

                            paths = currentNodeData.nextNodes
                            break
                        }
                    }
                }
            }
        }
    }

    fun getFilterObject(node: PathNode): JSONObject {
        sdkInstance.logger.log { "$TAG getFilterObject() : " }
        // executed is true only for HAS_EXECUTED, so every other event type is written as false;
        // org.json's put removes the key for a null value, so a node without attributes gets no
        // attributes entry.
        return JSONObject()
            .put("action_name", node.actionName)
            .put("attributes", node.attributes)
            .put("executed", node.eventType == NodeEventType.HAS_EXECUTED)
            .put("has_condition_satisfied", node.hasConditionSatisfied)
    }

    fun getLastNodesForPath(pathNodes: Set<PathNode>): Set<PathNode> {
        sdkInstance.logger.log { "$TAG getLastNodesForPath() : pathNode size = ${pathNodes.size}" }

        // Depth-first walk that keeps nodes without next nodes; for A→{B, C} with B→D and C→D, D
        // is popped twice but the result set holds that one object once, giving {D}.
        val queue = Stack<PathNode>()
        queue.addAll(pathNodes)
        val lastNodes = mutableSetOf<PathNode>()

        while (queue.isNotEmpty()) {
            val currentNode = queue.pop()

            if (currentNode.nextNodes.isEmpty()) {
                lastNodes.add(currentNode)
            } else {
                queue.addAll(currentNode.nextNodes)
            }
        }

        sdkInstance.logger.log { "$TAG getLastNodesForPath() : last size = ${lastNodes.size}" }
        return lastNodes
    }

    fun getSecondaryNodeFilters(eventNode: PathNode): JSONObject {
        sdkInstance.logger.log { "$TAG getSecondaryNodeFilters() : " }

        // to represent last element
        if (eventNode.nextNodes.isEmpty()) {
            sdkInstance.logger.log { "$TAG getSecondaryNodeFilters() : next node is empty, returning filter object" }
            return getFilterObject(eventNode)
        }

        // Building filters for next nodes
        val nextFilters = mutableSetOf<JSONObject>()

        // Serializes the sub-tree below eventNode back into filter JSON. For A→B→C, C returns its
        // flat filter, B wraps it as and [B, C], and A sees that group's operator and prepends
        // itself, giving and [A, B, C] instead of nested pairs.
        for (nextNode in eventNode.nextNodes) {
            sdkInstance.logger.log { "$TAG getSecondaryNodeFilters() : building next nodes filters" }
            val filter = getSecondaryNodeFilters(nextNode)
            nextFilters.add(filter)
        }

        val eventFilter = getFilterObject(eventNode)

        return if (nextFilters.size == 1) {
            sdkInstance.logger.log { "$TAG getSecondaryNodeFilters() : single next node" }
            val nextFilter = nextFilters.first()

            // must already contain a filter operator, means we already have different filters with AND operator, so can
            // directly add current node filter to existing filter
            if (nextFilter.has("filter_operator")) {
                sdkInstance.logger.log { "$TAG getSecondaryNodeFilters() : directly appending to last filter operator" }
                // This mutates the child's returned object in place; the event filter goes before
                // the child filters, as the steps follow each other.
                val filters = nextFilter.getJSONArray("filters")
                // Every object this method returns with filter_operator is an and group, so
                // prepending keeps one flat chain; put returns the same child object, which
                // becomes this call's result.
                nextFilter.put("filters", JSONArray(listOf(eventFilter) + List(filters.length(), filters::get)))
            } else {
                sdkInstance.logger.log { "$TAG getSecondaryNodeFilters() : no filter operator available, building and operator" }
                JSONObject()
                    .put("filter_operator", "and")
                    .put("filter_type", "nested_filters")
                    .put("filters", JSONArray(listOf(eventFilter, nextFilter)))
            }
        } else {
            sdkInstance.logger.log { "$TAG getSecondaryNodeFilters() : multi next node, adding or operator" }
            // Several next nodes are alternatives: A→{B, C} gives and [A, or [B, C]].
            val orOperatorFilters = JSONObject()
                .put("filter_operator", "or")
                .put("filter_type", "nested_filters")
                .put("filters", JSONArray(nextFilters))

            JSONObject()
                .put("filter_operator", "and")
                .put("filter_type", "nested_filters")
                .put("filters", JSONArray(listOf(eventFilter, orOperatorFilters)))
        }
    }

    fun buildWaitPeriod(waitPeriodMillis: Long): JSONObject {
        // Integer division drops the sub-second remainder: 90500 ms becomes 90 seconds, and
        // anything under 1000 ms becomes 0.
        return JSONObject()
            .put("wait_period", waitPeriodMillis / 1000)
            .put("unit", "seconds")
    }

    fun markMatchingPrimaryNodesForEvent(
        campaignPathNodes: Set<PathNode>,
        event: EnrichedEvent,
    ): Boolean {
        sdkInstance.logger.log { "$TAG markMatchingPrimaryNodesForEvent() : event = $event" }
        var isNodeMarked = false

        // Only the given top-level set is checked, where primary nodes sit; a match sets the flag
        // and never clears it, and the result is true whenever any primary node matches this
        // event, even one already marked.
        for (node in campaignPathNodes) {
            if (node.type == PathNodeType.PRIMARY && matcher.evaluateEnrichedEvent(
                    event = event,
                    actionName = node.actionName,
                    attributes = node.attributes,
                )
            ) {
                sdkInstance.logger.log { "$TAG markMatchingPrimaryNodesForEvent() : node matched" }
                node.hasConditionSatisfied = true
                isNodeMarked = true
            }
        }

        sdkInstance.logger.log { "$TAG markMatchingPrimaryNodesForEvent() : isNodeMarked = $isNodeMarked" }
        return isNodeMarked
    }

    fun markMatchingSecondaryNodesForEvent(
        campaignPathNodes: Set<PathNode>,
        event: EnrichedEvent,
    ): Boolean {
        sdkInstance.logger.log { "$TAG markMatchingSecondaryNodesForEvent() : event = $event" }

        if (campaignPathNodes.isEmpty()) {
            sdkInstance.logger.log { "$TAG markMatchingSecondaryNodesForEvent() : returning node is empty" }
            return false
        }

        val queue = Stack<PathNode>()

        queue.addAll(campaignPathNodes)
        var isNodeMarked = false

        while (queue.isNotEmpty()) {
            val node = queue.pop()

            // An unmarked primary node ends the walk along its branch, so secondary nodes are
            // examined only below a primary node that is already marked.
            if (node.type == PathNodeType.PRIMARY) {
                // means primary path not marked, and not required to check for next nodes
                if (!node.hasConditionSatisfied) {
                    sdkInstance.logger.log { "$TAG markMatchingSecondaryNodesForEvent() : primary node not marked, checking for other primary node if any" }
                } else {
                    queue.addAll(node.nextNodes)
                    sdkInstance.logger.log { "$TAG markMatchingSecondaryNodesForEvent() : calling for next nodes" }
                }
                continue
            }

            if (node.type == PathNodeType.SECONDARY) {
                // Already satisfied nodes are not evaluated again, and next nodes are pushed
                // whether or not this node matched, so an event can mark a later secondary node
                // while an earlier one is still unmarked; doesPathExistForCampaign still needs
                // every node along a route satisfied.
                if (!node.hasConditionSatisfied) {
                    val eventMatched = matcher.evaluateEnrichedEvent(
                        event = event,
                        actionName = node.actionName,
                        attributes = node.attributes,
                    )
                    // A match is recorded the same way for HAS_NOT_EXECUTED nodes, which
                    // doesPathExistForCampaign then treats as a failed branch.
                    if (eventMatched) {
                        node.hasConditionSatisfied = true
                        isNodeMarked = true
                        sdkInstance.logger.log { "$TAG markMatchingSecondaryNodesForEvent() : nodes matched" }
                    }
                }

                sdkInstance.logger.log { "$TAG markMatchingSecondaryNodesForEvent() : calling for next nodes" }
                queue.addAll(node.nextNodes)
            }
        }

        sdkInstance.logger.log { "$TAG markMatchingSecondaryNodesForEvent() : isNodeMarked = $isNodeMarked" }
        return isNodeMarked
    }

    fun resetCampaignNodes(eventNodes: Set<PathNode>) {
        sdkInstance.logger.log { "$TAG resetCampaignNodes() : " }

        // Clears hasConditionSatisfied on every node reachable from the given set, with the same
        // depth-first pattern as doesContainHasNotEvent; a shared node is simply cleared once per
        // parent.
        var pathNodes = eventNodes
        val queue = Stack<PathNode>()

        while (true) {
            queue.addAll(pathNodes)
            if (queue.isEmpty()) break

            val element = queue.pop()
            element.hasConditionSatisfied = false
            pathNodes = element.nextNodes
        }
    }

    fun resetNonMatchingPrimaryEvent(campaignPathNodes: Set<PathNode>, event: EnrichedEvent) {
        sdkInstance.logger.log { "$TAG resetNonMatchingPrimaryEvent() : event = $event" }

        // Only primary nodes the event does not match are cleared; matching primary nodes keep
        // their current flag and secondary nodes are left untouched.
        for (node in campaignPathNodes) {
            if (node.type == PathNodeType.PRIMARY && !matcher.evaluateEnrichedEvent(
                    event = event,
                    actionName = node.actionName,
                    attributes = node.attributes,
                )
            ) {
                sdkInstance.logger.log { "$TAG resetNonMatchingPrimaryEvent() : node matched" }
                node.hasConditionSatisfied = false
            }
        }
    }
}
