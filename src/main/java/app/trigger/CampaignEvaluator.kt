package app.trigger

import app.sdk.evaluator.ConditionEvaluator
import app.sdk.model.SdkInstance
import utils.ThreadUtils
import app.sdk.utils.isNullOrEmpty
import app.trigger.model.CampaignPath
import app.trigger.model.EvaluationResult
import app.trigger.model.EnrichedEvent as TriggerEvent
import app.trigger.model.TriggerPoint
import org.json.JSONObject

internal class CampaignEvaluator(private val sdkInstance: SdkInstance) {

    private val tag = "TriggerEvaluator_1.2.0_Evaluator"

    /**
     * This function evaluates the campaign with the help of info
     * this function will check for,
     * - If current time is greater than campaign expiry, then result will be campaign expired
     * - if the secondary path of the campaign has expired then result will be secondary path expired
     * - otherwise the result depends on whether a path exists for the trigger point
     */
    fun evaluateCampaign(
        triggerPoint: TriggerPoint,
        campaignPathInfo: CampaignPath
    ): EvaluationResult {
        sdkInstance.logger.log {
            "$tag evaluateCampaign() : triggerPoint = $triggerPoint, pathInfo = $campaignPathInfo"
        }
        val result: EvaluationResult
        // check if the current time is passed expiry of campaign
        if (campaignPathInfo.expiryTime <= ThreadUtils.currentTimeMillis()) {
            result = EvaluationResult.CAMPAIGN_EXPIRED
            sdkInstance.logger.log {
                "$tag evaluateCampaign(): campaign expired"
            }
        }
        // check if trigger point passed expiry of secondary path
        else if (hasCampaignSecondaryPathExpired(campaignPathInfo)) {
            result = EvaluationResult.SECONDARY_PATH_EXPIRED
            sdkInstance.logger.log {
                "$tag evaluateCampaign(): secondary path expired"
            }
        } else {

            // check if a path exists for the trigger point, if not then the path of the campaign is not completed
            if (CampaignPathManager(sdkInstance).doesPathExistForCampaign(
                    triggerPoint,
                    campaignPathInfo.nodes
                )
            ) {
                result = EvaluationResult.SUCCESS
                sdkInstance.logger.log {
                    "$tag evaluateCampaign(): campaign evaluated with success"
                }
            } else {
                result = EvaluationResult.PATH_NOT_COMPLETED
                sdkInstance.logger.log {
                    "$tag evaluateCampaign(): campaign path not completed"
                }
            }
        }
        return result
    }

    /**
     * This function will evaluate event enriched and will be eligible for processing with the filter/attribute as per root condition
     * @param event received from campaign
     * @param actionName name of the event
     * @param attributes key value pair for event filter
     * @return true if the name matches and the attributes satisfy the filter, false otherwise or on error
     */
    fun evaluateEnrichedEvent(
        event: TriggerEvent,
        actionName: String,
        attributes: JSONObject?
    ): Boolean {
        var result = false
        try {
            sdkInstance.logger.log {
                "$tag evaluateEnrichedEvent() : event = $event, actionName = $actionName, " +
                        "attributes = $attributes"
            }
            // A null or empty attribute filter matches on the event name alone. Any exception
            // thrown while evaluating the condition is logged, and the method returns false.
            result =
                (event.name == actionName) && (attributes.isNullOrEmpty() ||
                        ConditionEvaluator(
                            attributes,
                            event.attributes
                        ).evaluate())
            sdkInstance.logger.log { "$tag evaluateEnrichedEvent() : $result" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag evaluateEnrichedEvent() : " }
        }
        return result
    }

    /**
     * This method determines if the secondary path of a campaign has expired.
     */
    fun hasCampaignSecondaryPathExpired(campaignPathInfo: CampaignPath): Boolean {
        var hasExpired = false
        sdkInstance.logger.log {
            "$tag hasCampaignSecondaryPathExpired() :"
        }
        // A value of -1 in either field turns off this check. That means no secondary expiry is
        // set, or the primary path has not triggered yet.
        if (campaignPathInfo.waitPeriod != -1.toLong() && campaignPathInfo.startTime != -1.toLong()) {
            // add 1 min (60000L ms) as buffer
            hasExpired =
                campaignPathInfo.startTime + campaignPathInfo.waitPeriod + 60000L <
                        ThreadUtils.currentTimeMillis()
        }
        sdkInstance.logger.log {
            "$tag hasCampaignSecondaryPathExpired() : $hasExpired"
        }
        return hasExpired
    }
}
