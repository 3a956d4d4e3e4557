/*
 * Evaluates trigger campaigns for one CampaignModule: it builds a path of nodes for each campaign
 * from its trigger, marks nodes as events arrive, and checks whether a path has completed, expired
 * or is still open. Every public method only enqueues work on the SDK task handler. Event and
 * campaign evaluation tasks check the module's evaluation-path-available flag, and while it is
 * false they park their input in pending lists. These lists are replayed once createCampaignPaths
 * or scheduleModuleInitialisation sets the flag. Paths are held in the module cache manager and
 * persisted through the evaluator. A path holding a hasNot node gets a JobScheduler job that fires
 * after the path's wait period.
 */
package app.trigger

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.moengage.trigger.evaluator.internal.CampaignEvaluationJob
import app.sdk.model.Event
import app.sdk.model.SdkInstance
import device.DeviceInfo
import tasks.SdkTask as Task
import json.jsonToMap
import app.trigger.model.CampaignTrigger
import app.trigger.model.CampaignModule
import app.trigger.model.CampaignPath
import app.trigger.model.EvaluationResult
import app.trigger.model.FailureReason as ExpiryType
import app.trigger.model.EnrichedEvent as PerformedEventData
import app.trigger.model.TriggerPoint
import utils.applyJobConstraints
import utils.cancelJob
import utils.ThreadUtils

/**
 * Handler class responsible for processing campaign for different module.
 */
internal class CampaignHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val module: CampaignModule
) {
    /**
     * Prefix for every log line written by this handler, so its messages can be filtered together.
     */
    private val tag = "TriggerEvaluator_1.2.0_CampaignHandler"

    /**
     * Module cache manager. It holds the cached paths, the pending event and campaign lists and
     * the availability flag, and it sends the success and failure notifications.
     */
    private val pathRepository = InstanceManager.getModuleCacheManager(sdkInstance)

    /**
     * Monitor used only by scheduleEventEvaluation. Event evaluations on one handler therefore run
     * one at a time, even if the task handler runs tasks concurrently.
     */
    private val lock = Any()

    /**
     * Schedules the evaluation job for a campaign path containing a hasNot node.
     */
    private fun scheduleHasNotJob(jobId: Int, campaignId: String, duration: Long) {
        // The job has no period. It runs once, and a later call with the same id replaces it.
        sdkInstance.logger.log {
            "$tag scheduleHasNotJob() : jobId = $jobId, campaignId = $campaignId, duration = $duration"
        }
        // -1 is the "no job" marker that CampaignPath creation and resetCampaignPath store in
        // jobId. It must never reach JobScheduler.
        if (jobId == -1) {
            sdkInstance.logger.log { "$tag scheduleHasNotJob() : can't schedule job with id as -1" }
            return
        }
        try {
            // The job is bound to CampaignEvaluationJob. That job receives the extras set below
            // and is expected to start the re-evaluation for the campaign.
            val jobBuilder = JobInfo
                .Builder(jobId, ComponentName(context, CampaignEvaluationJob::class.java))
            // Shared constraints are applied first. The timing set next is then added on top of
            // them.
            applyJobConstraints(context, jobBuilder)
            // Minimum latency and override deadline both equal duration. The job therefore becomes
            // due exactly when the wait period ends, whether or not the other constraints are met.
            // For example, a waitPeriod of 60000 makes the job due 60 seconds after scheduling.
            jobBuilder
                .setOverrideDeadline(duration)
                .setMinimumLatency(duration)
            // The extras carry the campaign id and module name, so the job can find the right
            // handler and path. They are read under these exact keys.
            val bundle = PersistableBundle()
            bundle.putString("campaign_id", campaignId)
            bundle.putString("campaign_module", module.toString())
            jobBuilder.setExtras(bundle)
            // The JobScheduler system service. JobScheduler replaces any pending job that has the
            // same id, so repeated primary matches push the deadline forward instead of stacking
            // jobs.
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(jobBuilder.build())
            sdkInstance.logger.log { "$tag scheduleHasNotJob() : job scheduled for $campaignId" }
        } catch (e: Throwable) {
            // Failures are logged and swallowed. The caller cannot tell whether scheduling
            // succeeded.
            sdkInstance.logger.log(1, e) { "$tag scheduleHasNotJob() : " }
        }
    }

    /**
     * Deletes the campaign path for the campaign id provided.
     * Also cancels the job if scheduled for that campaign
     */
    private fun deleteCampaignPath(path: CampaignPath) {
        // Order: first cancel any pending hasNot job, then drop the path from the cache, then
        // delete it from storage. The later cache lookups in processEventForPrimaryCondition rely
        // on the cache removal.
        sdkInstance.logger.log { "$tag deleteCampaignPath() : ${path.campaignId} deleting data's" }
        context.cancelJob(sdkInstance, path.jobId)
        pathRepository.removeCampaignFromCache(module, path.campaignId)
        InstanceManager.getEvaluator(context, sdkInstance).deleteCampaignPath(path.campaignId)
    }

    /**
     * Evaluate the campaign if the campaign path is completed or is reset if campaign path is expire
     * @return true if campaign evaluation is completed (campaign found operation go ahead)
     */
    private fun evaluateCampaignAndResetPathIfRequired(
        path: CampaignPath,
        triggerPoint: TriggerPoint
    ): Boolean {
        // Only SUCCESS and PATH_NOT_COMPLETED return early. The two expiry branches produce the
        // failure reason used for the notification below.
        sdkInstance.logger.log { "$tag evaluateCampaignAndResetPathIfRequired() : $path, $triggerPoint" }
        // A fresh evaluator is made on each call, so no evaluation state is carried between calls.
        val evaluationStatus = CampaignEvaluator(sdkInstance).evaluateCampaign(triggerPoint, path)
        val expiryType = when (evaluationStatus) {
            EvaluationResult.SUCCESS -> {
                sdkInstance.logger.log { "$tag evaluateCampaignAndResetPathIfRequired() : success" }
                // A completed path is reset at once, with its job cancelled and nodes cleared. The
                // campaign can then be triggered again from a fresh start.
                path.resetCampaignPath()
                return true
            }

            EvaluationResult.CAMPAIGN_EXPIRED -> {
                sdkInstance.logger.log { "$tag evaluateCampaignAndResetPathIfRequired() : campaign expired" }
                // An expired campaign is removed completely, including its job, cache entry and
                // stored path. It is never evaluated again unless createCampaignPaths adds it
                // back.
                deleteCampaignPath(path)
                ExpiryType.CAMPAIGN_EXPIRED
            }

            EvaluationResult.SECONDARY_PATH_EXPIRED -> {
                sdkInstance.logger.log { "$tag evaluateCampaignAndResetPathIfRequired() : path expired" }
                // The campaign is still live, but the secondary window has run out. The path is
                // reset rather than deleted, so a later primary event can start a new window.
                path.resetCampaignPath()
                ExpiryType.SECONDARY_PATH_TIME_EXPIRED
            }

            EvaluationResult.PATH_NOT_COMPLETED -> {
                sdkInstance.logger.log { "$tag evaluateCampaignAndResetPathIfRequired() : path not completed" }
                // The path stays as it is. Callers decide whether to save it or restart its
                // window.
                return false
            }
        }
        // Only the two expiry branches reach this point. Each reports a single-campaign failure
        // with its reason.
        pathRepository.notifyCampaignEvaluationFailed(module, expiryType, setOf(path.campaignId))
        return false
    }

    /**
     * Computes the job id following the given one, wrapping around to the first id, and saves it for further use.
     */
    private fun getAndUpdateNextHasNotJobId(currentJobId: Int): Int {
        // Job ids cycle through 95000..115000 inclusive. The value after the last id used is
        // stored, so the sequence continues across calls.
        sdkInstance.logger.log { "$tag getAndUpdateNextHasNotJobId() : " }
        // For example, -1 (nothing saved yet) gives 95000, 95010 gives 95011, and 115000 wraps
        // back to 95000. The value is not checked against ids still in use.
        val jobId = if (currentJobId == -1 || currentJobId == 115000) {
            95000
        } else currentJobId + 1
        sdkInstance.logger.log { "$tag getAndUpdateNextHasNotJobId() : nextJobId = $jobId" }
        // The new id is saved before it is returned. The next path that needs a job will then take
        // the following id.
        InstanceManager.getEvaluator(context, sdkInstance).saveNextJobId(jobId)
        return jobId
    }

    /**
     * Every time the event is performed we check for the nodes available for the event.
     * Check if the matching nodes in the path is primary if yes reset the nodes.
     * @param path Campaign path for the campaign
     * @param event Performed event
     */
    private fun onPrimaryNodeMatched(
        path: CampaignPath,
        event: Event,
        performedEvent: PerformedEventData
    ) {
        /**
         * It is required to decide whether we should process the next nodes or not.
         * As the event performed cant be in sequence then this rule is applied.
         * <br>
         * We mark the path completion using scheduled job and job listener, If the path contain hasNot node.
         * Also if there is any break in the path we reset the path.
         */

        sdkInstance.logger.log { "$tag onPrimaryNodeMatched() : " }

        // Called after a primary node matched and evaluation did not succeed. It restarts the
        // path's time window from the current event.
        val evaluator = InstanceManager.getEvaluator(context, sdkInstance)
        val pathManager = CampaignPathManager(sdkInstance)

        // The start time and the triggering event are overwritten on every primary match.
        // Secondary success later reports this stored event.
        path.startTime = ThreadUtils.currentTimeMillis()
        path.event = event
        // Primary nodes that the current event did not match are cleared, so only the latest
        // primary match counts.
        pathManager.resetNonMatchingPrimaryEvent(path.nodes, performedEvent)

        /**
         * Instances:
         * 1. there is multiple primary node and the performed event matched with the second one, reset is
         * require form node three or the last matching node
         * 2. there is only primary node and the performed events is repeated multiple time
         */
        if (path.nodes.isNotEmpty()) {
            // Resets the successors of the last top-level node. A repeated or later primary match
            // therefore begins the secondary sequence again. It is skipped for an empty node list,
            // because last() throws on an empty list.
            pathManager.resetCampaignNodes(path.nodes.last().nextNodes)
        }

        /**
         * JobScheduling will only be done if there is hasNot node present otherwise no
         * need for the process further
         */
        if (pathManager.doesContainHasNotEvent(path.nodes)) {
            sdkInstance.logger.log { "$tag onPrimaryNodeMatched() : path contain hasNot executed event" }
            // An existing job id is reused, so rescheduling replaces the pending job instead of
            // using up another id. A new id is taken only when the path has none (-1).
            val jobId = if (path.jobId == -1) getAndUpdateNextHasNotJobId(evaluator.getNextJobId()) else path.jobId
            sdkInstance.logger.log { "$tag onPrimaryNodeMatched() : job to be schedule or update $jobId" }
            // The job waits the full waitPeriod, measured from this match.
            scheduleHasNotJob(jobId, path.campaignId, path.waitPeriod)
            // This is set after scheduling. scheduleHasNotJob catches its own errors, so this line
            // runs whatever the outcome of the schedule call.
            path.jobId = jobId
        }
        // The path is always saved at the end, with or without a hasNot node, so the new start
        // time, event and node marks survive.
        evaluator.saveCampaignPath(path)
        sdkInstance.logger.log { "$tag onPrimaryNodeMatched() : primary node reset completed" }
    }

    /**
     * Processed event for the campaigns which has the event as the primary condition.
     *
     * @return matched campaign ids mapped to the event
     */
    private fun processEventForPrimaryCondition(
        event: Event,
        performedEvent: PerformedEventData
    ): Map<String, Event> {
        sdkInstance.logger.log { "$tag processEventForPrimaryCondition() : " }
        // The LinkedHashMap keeps the order in which campaigns succeeded. The map is later merged
        // with the secondary results.
        val campaignsId = LinkedHashMap<String, Event>()
        val pathManager = CampaignPathManager(sdkInstance)
        // The lookup is by event name only. Attribute filters are applied by
        // markMatchingPrimaryNodesForEvent.
        val primaryCampaignIds = pathRepository.getCampaignsForPrimaryEvent(module, performedEvent.name)
        sdkInstance.logger.log { "$tag processEventForPrimaryCondition() : processing primary campaigns " }
        for (campaignId in primaryCampaignIds) {
            sdkInstance.logger.log { "$tag processEventForPrimaryCondition() : campaignId = $campaignId" }
            // Ids that have no cached path are skipped without error.
            val campaignPath = pathRepository.getCampaignPath(module, campaignId) ?: continue
            // Campaigns whose primary nodes do not match this event's data are left untouched.
            // They are neither evaluated nor saved.
            if (pathManager.markMatchingPrimaryNodesForEvent(campaignPath.nodes, performedEvent)) {
                sdkInstance.logger.log { "$tag processEventForPrimaryCondition() : node marked" }
                val isCampaignEvaluated =
                    evaluateCampaignAndResetPathIfRequired(campaignPath, TriggerPoint.EVENT_PERFORMED)

                if (isCampaignEvaluated) {
                    sdkInstance.logger.log { "$tag processEventForPrimaryCondition() : campaign evaluation success" }
                    // The current event is reported as the trigger for campaigns completed by
                    // their primary condition.
                    campaignsId[campaignId] = event
                    continue
                }
                sdkInstance.logger.log { "$tag processEventForPrimaryCondition() : campaign evaluation failed" }
                // Only paths that matched but did not complete restart their window; a path whose
                // campaign expired was just deleted and is not saved again.
                if (pathRepository.getCampaignPath(module, campaignId) == null) continue
                // Restarts the window and saves the path. This covers both PATH_NOT_COMPLETED and
                // a reset after SECONDARY_PATH_EXPIRED.
                onPrimaryNodeMatched(campaignPath, event, performedEvent)
            }
        }
        return campaignsId
    }

    /**
     * Process all the campaign for which secondary node matches.
     */
    private fun processEventForSecondaryCondition(performedEvent: PerformedEventData): Map<String, Event> {
        sdkInstance.logger.log { "$tag processEventForSecondaryCondition() : " }
        // The map is keyed by campaign id. In scheduleEventEvaluation these entries are put after
        // the primary ones, so a secondary result replaces a primary one for the same campaign.
        val campaignsId = LinkedHashMap<String, Event>()
        val pathManager = CampaignPathManager(sdkInstance)
        // The lookup is by event name only. Whether a node actually matches is decided by
        // markMatchingSecondaryNodesForEvent.
        val secondaryCampaignIds = pathRepository.getCampaignsForSecondaryEvent(module, performedEvent.name)

        secondaryCampaignIds.forEach { campaignId ->
            sdkInstance.logger.log { "$tag processEventForSecondaryCondition() : campaignId = $campaignId" }
            // Campaigns with no cached path are skipped; return@forEach acts as continue here.
            val campaignPath = pathRepository.getCampaignPath(module, campaignId) ?: return@forEach
            val hasNodeMatched = pathManager.markMatchingSecondaryNodesForEvent(campaignPath.nodes, performedEvent)
            if (hasNodeMatched) {
                sdkInstance.logger.log { "$tag processEventForSecondaryCondition() : secondary nodes marked" }
                val isCampaignEvaluated =
                    evaluateCampaignAndResetPathIfRequired(campaignPath, TriggerPoint.EVENT_PERFORMED)
                if (isCampaignEvaluated) {
                    sdkInstance.logger.log { "$tag processEventForSecondaryCondition() : campaign evaluation success" }
                    // The event reported is the one stored at the last primary match, not the
                    // current event. A path with no stored event completes without being reported.
                    campaignPath.event?.let { event -> campaignsId[campaignId] = event }
                } else {
                    sdkInstance.logger.log { "$tag processEventForSecondaryCondition() : will save the path" }
                    // When evaluation does not succeed, the path with its newly marked secondary
                    // nodes is saved. This keeps the marks for the next event.
                    InstanceManager.getEvaluator(context, sdkInstance).saveCampaignPath(campaignPath)
                }
            }
        }
        return campaignsId
    }

    /**
     * Remove non active campaign that are available in the evaluation list.
     */
    private fun removeNonActiveCampaign(activeCampaignIds: List<String>) {
        // The work runs as a separate task. Deletion therefore happens after createCampaignPaths'
        // task has finished.
        sdkInstance.logger.log { "$tag removeNonActiveCampaign() : $activeCampaignIds" }
        sdkInstance.taskHandler.execute(
            Task("TAG_TRG_EVL_DELETE_EXPIRED_CAMPAIGN_PATH", false) {
                try {
                    // Any cached path whose campaign id is not in the active list is deleted with
                    // its job. An empty active list deletes every path of the module.
                    val campaignPaths = pathRepository.getCampaignPaths(module)
                    val nonActiveCampaigns = campaignPaths
                        .filter { !activeCampaignIds.contains(it.key) }
                        .values
                        .toList()
                    sdkInstance.logger.log { "$tag removeNonActiveCampaign() : non-active campaigns $nonActiveCampaigns" }
                    nonActiveCampaigns.forEach { path ->
                        deleteCampaignPath(path)
                    }
                } catch (e: Throwable) {
                    sdkInstance.logger.log(1, e) { "$tag removeNonActiveCampaign() : " }
                }
            }
        )
    }

    /**
     * Resets the campaign path data to the default/initial values
     */
    private fun CampaignPath.resetCampaignPath() {
        // This extension runs with the handler's context and sdkInstance. It returns a path to its
        // initial state with startTime -1, jobId -1 and cleared nodes.
        sdkInstance.logger.log { "$tag resetCampaignPath() : " }
        // The job is cancelled before jobId is cleared. Otherwise the id would be lost while the
        // job was still pending.
        context.cancelJob(sdkInstance, jobId)
        startTime = -1
        jobId = -1
        CampaignPathManager(sdkInstance).resetCampaignNodes(this.nodes)
        // Only persisted storage is written here. The cached path is changed in place on this
        // object.
        InstanceManager.getEvaluator(context, sdkInstance).saveCampaignPath(this)
        sdkInstance.logger.log { "$tag resetCampaignPath() : path reset completed" }
    }

    /**
     * Evaluate all the pending campaigns
     */
    private fun evaluatePendingEventsAndCampaigns() {
        // Called right after the availability flag is set to true. Every replayed evaluation
        // therefore takes the evaluated branch, not the pending one.
        sdkInstance.logger.log { "$tag evaluatePendingEventsAndCampaigns() : $module" }
        try {
            // toMap copies the pending campaigns first, so the loop does not iterate the live
            // cache. Campaigns are replayed before events.
            val pendingCampaigns = pathRepository.getPendingCampaigns(module).toMap()
            for ((campaignId, triggerPoint) in pendingCampaigns) {
                sdkInstance.logger.log { "$tag evaluatePendingEventsAndCampaigns() : processing $campaignId, ${triggerPoint}" }
                // This only enqueues a task. The evaluation itself runs later on the task handler.
                scheduleCampaignEvaluation(campaignId, triggerPoint)
            }

            // distinct() drops repeated equal events, so each distinct pending event is evaluated
            // once.
            val pendingEvents = pathRepository.getPendingEvents(module).distinct()
            for (event in pendingEvents) {
                sdkInstance.logger.log { "$tag evaluatePendingEventsAndCampaigns() : processing $event" }
                scheduleEventEvaluation(event)
            }
            // The pending lists are cleared right after their entries have been enqueued for
            // evaluation.
            pathRepository.removePendingCache(module)
            sdkInstance.logger.log { "$tag evaluatePendingEventsAndCampaigns() : pending events and campaign evaluation completed" }
        } catch (e: Throwable) {
            // Errors are logged. If a replay call throws, the pending lists are not cleared.
            sdkInstance.logger.log(1, e) { "$tag evaluatePendingEventsAndCampaigns() : " }
        }
    }

    /**
     * Calculates campaign path from the trigger condition to evaluate the path. Once path is ready then
     * the condition is evaluated for those campaign.
     */
    fun createCampaignPaths(campaignsData: List<CampaignTrigger>) {
        // All work runs inside one task. Path building, clean-up and replay happen off the
        // caller's thread and in this order.
        sdkInstance.taskHandler.execute(
            Task("TAG_TRG_EVL_CAMPAIGN_PATH_CREATION", false) {
                try {
                    val evaluator = InstanceManager.getEvaluator(context, sdkInstance)
                    // Collects every id in campaignsData. removeNonActiveCampaign uses this list
                    // to tell live campaigns from dropped ones.
                    val currentCampaigns = mutableListOf<String>()

                    campaignsData.forEach { data ->
                        val campaignId = data.campaignId
                        val trigger = data.trigger
                        val newExpiry = data.expiryTime

                        sdkInstance.logger.log { "$tag updateCampaignsForEvaluation() : campaignId = $campaignId, trigger = $trigger, expiryTime = $newExpiry" }

                        // The id counts as active whether its path is new or already exists.
                        currentCampaigns.add(campaignId)
                        val savedCampaignPath = pathRepository.getCampaignPath(module, campaignId)
                        // Nodes are built only for campaigns with no cached path.
                        if (savedCampaignPath == null) {
                            sdkInstance.logger.log { "$tag updateCampaignsForEvaluation() : campaign not available, will add to evaluation list" }
                            val pathManager = CampaignPathManager(sdkInstance)
                            val evaluationNodes = pathManager.buildCampaignTriggeredPath(trigger)
                            sdkInstance.logger.log { "$tag updateCampaignsForEvaluation() : path built $evaluationNodes" }
                            // The wait period is derived from the trigger once, at creation. It is
                            // reused later for every hasNot job of this path.
                            val waitPeriod = trigger.getTriggerWaitPeriod()
                            // New paths start idle, with startTime -1 and jobId -1. No window is
                            // open and no job is pending.
                            val campaignPath = CampaignPath(
                                module = module,
                                campaignId = campaignId,
                                expiryTime = newExpiry,
                                nodes = evaluationNodes,
                                startTime = -1,
                                waitPeriod = waitPeriod,
                                jobId = -1
                            )
                            // The path is cached, then persisted, so later lookups in this session
                            // find it without a storage read.
                            pathRepository.addCacheForCampaignPath(campaignPath)
                            evaluator.saveCampaignPath(campaignPath)
                            sdkInstance.logger.log { "$tag updateCampaignsForEvaluation() : campaign added in evaluation list" }
                            return@forEach
                        }

                        // For an existing campaign only the expiry is compared and updated. Its
                        // nodes and wait period are kept, even if the trigger has changed.
                        if (savedCampaignPath.expiryTime != newExpiry) {
                            sdkInstance.logger.log { "$tag updateCampaignsForEvaluation(): $campaignId already available in cache, will update the expiry time" }
                            savedCampaignPath.expiryTime = newExpiry
                            evaluator.updateExpiry(savedCampaignPath.campaignId, savedCampaignPath.expiryTime)
                        } else {
                            sdkInstance.logger.log { "$tag updateCampaignsForEvaluation(): $campaignId already available in cache, ignoring campaign" }
                        }
                    }
                    sdkInstance.logger.log { "$tag updateCampaignsForEvaluation() : all campaign added to list" }
                    // Dropped campaigns are cleaned up before the module is marked available.
                    removeNonActiveCampaign(currentCampaigns)
                    // Availability is set for the module this handler serves.
                    pathRepository.updateEvaluationPathAvailableStatus(module, true)
                    // Replays whatever was parked while the paths were being built.
                    evaluatePendingEventsAndCampaigns()
                } catch (e: Throwable) {
                    sdkInstance.logger.log(1, e) { "$tag updateCampaignsForEvaluation() : " }
                }
            }
        )
    }

    /**
     * Deletes all the campaigns associated to the module, it also cancels job if active for now campaign
     */
    fun deleteAllCampaignPaths() {
        sdkInstance.logger.log { "$tag deleteAllCampaignPaths() : " }
        // Runs through submit, unlike the other public methods, which use execute with a named
        // Task.
        sdkInstance.taskHandler.submit {
            try {
                sdkInstance.logger.log { "$tag deleteAllCampaignPaths() : deleting campaigns & cancelling th scheduled job" }
                val evaluator = InstanceManager.getEvaluator(context, sdkInstance)
                // Stored job ids for the module are cancelled one by one. This covers jobs whose
                // paths are not currently cached.
                val scheduleJobs = evaluator.getScheduledJobIds(module)

                for (id in scheduleJobs) {
                    context.cancelJob(sdkInstance, id.toInt())
                }

                // Storage is cleared first, then the cache. The availability flag is not changed
                // here.
                evaluator.deleteAllCampaignPaths(module)
                pathRepository.deleteCache(module)
                sdkInstance.logger.log { "$tag deleteAllCampaignPaths() : campaigns deleted" }
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag deleteAllCampaignPaths() : " }
            }
        }
    }

    /**
     * Evaluates the path of the given campaign.
     */
    fun scheduleCampaignEvaluation(campaignId: String, triggerPoint: TriggerPoint) {
        sdkInstance.taskHandler.execute(
            Task("TAG_TRG_EVL_CAMPAIGN_EVALUATION", false) {
                try {
                    sdkInstance.logger.log { "$tag evaluateHasNotExecutedCampaign() : campaignId = $campaignId" }
                    // Without available paths, the campaign and its trigger point are parked and
                    // replayed by evaluatePendingEventsAndCampaigns.
                    val isEvaluationPathAvailable = pathRepository.isEvaluationPathAvailable(module)

                    when {
                        isEvaluationPathAvailable -> {
                            sdkInstance.logger.log { "$tag evaluateHasNotExecutedCampaign() : processing campaign" }
                            val savedCampaignPath = pathRepository.getCampaignPath(module, campaignId)
                            // A missing path, for example one already deleted as expired, is
                            // skipped without any notification.
                            if (savedCampaignPath != null &&
                                evaluateCampaignAndResetPathIfRequired(savedCampaignPath, triggerPoint)
                            ) {
                                sdkInstance.logger.log { "$tag evaluateHasNotExecutedCampaign() : evaluation success" }
                                // Success is reported with the event stored at the last primary
                                // match. It is skipped when that event is null.
                                savedCampaignPath.event?.run {
                                    pathRepository.notifyCampaignEvaluationSuccess(module, mapOf(campaignId to this))
                                }
                            }
                            sdkInstance.logger.log { "$tag evaluateHasNotExecutedCampaign() : evaluation completed" }
                        }

                        !isEvaluationPathAvailable -> {
                            sdkInstance.logger.log { "$tag evaluateHasNotExecutedCampaign() : campaign path not available, adding to pending list" }
                            pathRepository.addCampaignToPendingCampaigns(module, campaignId, triggerPoint)
                        }
                    }
                } catch (e: Throwable) {
                    sdkInstance.logger.log(1, e) { "$tag evaluateHasNotExecutedCampaign() : " }
                }
            }
        )
    }

    /**
     * Entry point for all the events performed
     */
    fun scheduleEventEvaluation(event: Event) {
        sdkInstance.taskHandler.execute(
            Task("TAG_TRG_EVL_EVENT_EVALUATION", false) {
                // Everything below runs under the lock. A second event waits until the current
                // event's primary and secondary passes have finished.
                synchronized(lock) {
                    try {
                        sdkInstance.logger.log { "$tag onEventPerformed() : event = $event" }
                        val isEvaluationPathAvailable = pathRepository.isEvaluationPathAvailable(module)
                        when {
                            isEvaluationPathAvailable -> {
                                // The event name is kept. The attributes are converted from JSON
                                // to a map and extended with device and app metadata, so node
                                // filters can match on those values too.
                                val eventData =
                                    PerformedEventData(
                                        event.name,
                                        jsonToMap(event.attributes).addDeviceMetadata(
                                            DeviceInfo.getDeviceMetadata(context),
                                            DeviceInfo.getAppMetadata(context)
                                        )
                                    )
                                sdkInstance.logger.log { "$tag onEventPerformed() : processing event $eventData" }
                                // The primary pass runs first. A path whose primary node this
                                // event matched then already holds its start time and event when
                                // the secondary pass checks it.
                                val primaryCampaigns = processEventForPrimaryCondition(event, eventData)
                                val secondaryCampaigns = processEventForSecondaryCondition(eventData)
                                val campaignIds = LinkedHashMap<String, Event>()
                                // Primary results are added first, then secondary results. A
                                // campaign id found by both keeps the secondary entry.
                                campaignIds.putAll(primaryCampaigns)
                                campaignIds.putAll(secondaryCampaigns)
                                if (campaignIds.isNotEmpty()) {
                                    sdkInstance.logger.log { "$tag onEventPerformed() : successfully evaluated campaign - $campaignIds" }
                                    // A single notification carries every campaign this event
                                    // completed. Nothing is sent when none completed.
                                    pathRepository.notifyCampaignEvaluationSuccess(module, campaignIds)
                                }
                            }

                            !isEvaluationPathAvailable -> {
                                sdkInstance.logger.log { "$tag onEventPerformed() : path not ready for evaluation, adding event to pending list" }
                                // The raw event is parked, not the enriched data. Metadata is
                                // added again when the event is replayed.
                                pathRepository.addEventToPendingEvents(module, event)
                            }
                        }
                        sdkInstance.logger.log { "$tag onEventPerformed() : $event evaluation completed" }
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(1, e) { "$tag onEventPerformed() : " }
                    }
                }
            }
        )
    }

    /**
     * Entry point for the event nad campaign evaluation after initialisation
     */
    fun scheduleModuleInitialisation() {
        // Runs at start-up. Stored paths are loaded into the cache before any parked work is
        // replayed.
        sdkInstance.taskHandler.execute(
            Task("TAG_TRG_EVL_MODULE_INITIALISATION", false) {
                try {
                    sdkInstance.logger.log { "$tag onSdkInitialised() : $module" }
                    // Paths are read from storage, not from the cache. The cache is empty for this
                    // module until the loop below fills it.
                    val campaignPaths = InstanceManager.getEvaluator(context, sdkInstance).getCampaignPaths(module)
                    val evaluator = CampaignEvaluator(sdkInstance)
                    val expiredCampaign = mutableSetOf<String>()
                    campaignPaths.forEach { path ->
                        sdkInstance.logger.log { "$tag onSdkInitialised() : processing $path" }
                        // A path whose secondary window passed while the app was not running is
                        // reset before it is cached. Its campaign is collected for one failure
                        // report.
                        val hasPathExpired = evaluator.hasCampaignSecondaryPathExpired(path)
                        if (hasPathExpired) {
                            sdkInstance.logger.log { "$tag onSdkInitialised() : secondary path expired" }
                            expiredCampaign.add(path.campaignId)
                            path.resetCampaignPath()
                        }
                        // Every loaded path is cached, including paths that were reset.
                        pathRepository.addCacheForCampaignPath(path)
                    }
                    // The flag is set only after all paths are cached. Evaluations that run after
                    // this see the full set.
                    pathRepository.updateEvaluationPathAvailableStatus(module, true)
                    if (expiredCampaign.isNotEmpty()) {
                        // One batched failure notification covers all campaigns whose secondary
                        // window expired. Nothing is sent when the set is empty.
                        pathRepository.notifyCampaignEvaluationFailed(
                            module,
                            ExpiryType.SECONDARY_PATH_TIME_EXPIRED,
                            expiredCampaign
                        )
                    }

                    // Replays parked events and campaigns now that paths are available.
                    evaluatePendingEventsAndCampaigns()

                    sdkInstance.logger.log { "$tag onSdkInitialised() : initialisation setup for $module completed" }
                } catch (e: Throwable) {
                    // Errors are logged and swallowed. If this task fails before the flag is set,
                    // later evaluations keep being parked.
                    sdkInstance.logger.log(1, e) { "$tag onSdkInitialised() : " }
                }
            }
        )
    }
}
