package app.trigger

import app.sdk.model.Event
import app.sdk.model.SdkInstance
import app.trigger.model.CampaignEvaluationListener
import app.trigger.model.CampaignPath
import app.trigger.model.PathNode
import app.trigger.model.PathNodeType
import app.trigger.model.TriggerPoint
import java.util.Stack

/**
 * Holds one module's indexes from event name to campaign ids, the stored paths, and the pending
 * events and campaigns that are waiting for evaluation.
 */
internal class CampaignModuleCache(
    private val sdkInstance: SdkInstance,
    val campaignEvaluationListener: CampaignEvaluationListener
) {

    private val tag = "TriggerEvaluator_1.2.0_CampaignModuleCache"

    // this map will hold the events relevant for primary path, key will be event name and value will be set of campaign to be evaluate
    val primaryEventCampaigns = mutableMapOf<String, MutableSet<String>>()

    // this map will hold the events relevant for secondary path, key will be event name and value will be set of campaign to be evaluate
    val secondaryEventCampaigns = mutableMapOf<String, MutableSet<String>>()

    // this map will hold the campaign ids in the key and its respective CampaignPathInfo object in the value
    val campaignPaths = mutableMapOf<String, CampaignPath>()

    // this set holds the event pending to be evaluated
    val pendingEvents = mutableSetOf<Event>()

    // this map will keep track of the campaigns scheduled for evaluation
    val pendingCampaigns = mutableMapOf<String, TriggerPoint>()

    // this flag tells whether the evaluation path is available for the module
    var isEvaluationPathAvailable = false

    fun addCacheForCampaignPath(campaignPathInfo: CampaignPath) {
        sdkInstance.logger.log {
            "$tag addCacheForCampaignPath() : ${campaignPathInfo.campaignId}"
        }

        // walking every node of the path with a stack to index the events in the path
        // so the campaigns can be looked up by event name
        val stack: Stack<PathNode> = Stack()
        // Nodes reachable through more than one parent are visited once per route. The set
        // insertions make those repeat visits harmless.
        var tempRoots: Set<PathNode> = campaignPathInfo.nodes
        // This is a depth-first walk. Each round pushes the children of the last popped node, so
        // the loop ends only when no pushed nodes remain.
        while (true) {
            stack.addAll(tempRoots)
            if (stack.isEmpty()) break
            val tempRoot = stack.pop()
            val tempRootEventType = tempRoot.type
            // Only PRIMARY and SECONDARY nodes are indexed. Any other node type is still walked,
            // so its children get indexed.
            when (tempRootEventType) {
                PathNodeType.PRIMARY -> {
                    val eventName = tempRoot.actionName
                    val primaryCampaigns =
                        primaryEventCampaigns[eventName] ?: mutableSetOf()
                    primaryCampaigns.add(campaignPathInfo.campaignId)
                    primaryEventCampaigns[eventName] =
                        primaryCampaigns
                }

                PathNodeType.SECONDARY -> {
                    val eventName = tempRoot.actionName
                    val secondaryCampaigns =
                        secondaryEventCampaigns[eventName] ?: mutableSetOf()
                    secondaryCampaigns.add(campaignPathInfo.campaignId)
                    secondaryEventCampaigns[eventName] =
                        secondaryCampaigns
                }

                else -> {}
            }
            // retrieving the next nodes of the current node, they are added to the stack in the next round
            tempRoots =
                tempRoot.nextNodes
        }
        // put the campaignPathInfo in the path map
        campaignPaths[campaignPathInfo.campaignId] = campaignPathInfo
    }

    /**
     * this function remove a campaign from cache
     */
    fun removeCampaignFromCache(campaignId: String) {
        sdkInstance.logger.log {
            "$tag removeCampaignFromCache() : $campaignId"
        }
        // An event key whose set becomes empty stays in the map. Lookups then return an empty set,
        // the same as for an unknown event.
        primaryEventCampaigns.forEach { it.value.remove(campaignId) }
        secondaryEventCampaigns.forEach { it.value.remove(campaignId) }
        campaignPaths.remove(campaignId)
    }
}
