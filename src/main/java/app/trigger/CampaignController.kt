/*
 * Routes campaign trigger work to the per-instance trigger modules obtained from InstanceManager.
 * Most entry points act on one SDK instance and module, and forward to that module to schedule
 * event evaluation, rebuild its campaign paths or delete them. evaluateInBackground instead hands
 * work to the shared executor, where evaluateCampaign resolves the module from its name, schedules
 * the campaign on every registered instance, and then reports the job complete. Database migration
 * is delegated wholly to DatabaseMigrator.
 */
package app.trigger

import android.content.Context
import app.sdk.model.Event
import app.sdk.model.JobCompletion
import app.sdk.model.JobState
import app.sdk.model.SdkInstance
import app.trigger.model.CampaignEvaluationListener
import app.trigger.model.CampaignModule
import app.trigger.model.CampaignTrigger
import app.trigger.model.TriggerPoint
import compliance.SdkInstanceRegistry
import executor.ExecutorManager
import logger.Logger
import database.DatabaseMigrator
import database.DbAdapter

object CampaignController {

    /**
     * Runs on an executor thread. With no registered instances the loop does nothing, and the job
     * is still completed below.
     */
    private fun evaluateCampaign(context: Context,
                                 moduleName: String,
                                 campaignId: String,
                                 evaluationTriggerPoint: TriggerPoint,
                                 jobCompletion: JobCompletion?) {
        try {
            for(value in SdkInstanceRegistry.getAllInstances().values) {
                // CampaignModule.valueOf throws IllegalArgumentException when moduleName matches no
                // constant; that is logged, and the job is still reported complete below.
                val triggerModule = InstanceManager.getTriggerModule(context, value, CampaignModule.valueOf(moduleName))
                triggerModule.scheduleCampaignEvaluation(campaignId, evaluationTriggerPoint)
            }
        } catch (throwable: Throwable) {
            Logger.logError(1, throwable) { "TriggerEvaluator_1.2.0_CampaignController evaluateCampaign() : " }
        }
        // Kept outside the try so the job's listener is notified whether evaluation succeeded or
        // threw.
        if (jobCompletion != null) {
            jobCompletion.jobCompleteListener.onJobComplete(JobState(jobCompletion.jobParameters, false))
        }
    }

    fun registerCampaignListener(sdkInstance: SdkInstance,
                                 module: CampaignModule,
                                 campaignEvaluationListener: CampaignEvaluationListener) {
        // Registers the listener in the module cache that InstanceManager returns for this
        // sdkInstance.
        InstanceManager.getModuleCacheManager(sdkInstance).addModuleForCampaignEvaluation(module, campaignEvaluationListener)
    }

    /**
     * Deletes this module's stored campaign paths for the given instance only.
     */
    fun initialise(context: Context, sdkInstance: SdkInstance, module: CampaignModule) =
        InstanceManager.getTriggerModule(context, sdkInstance, module).deleteAllCampaignPaths()

    /**
     * Returns at once; evaluation and job completion happen later on the executor thread.
     */
    fun evaluateInBackground(context: Context,
                             campaignId: String,
                             moduleName: String,
                             evaluationTriggerPoint: TriggerPoint,
                             jobCompletion: JobCompletion?) {
        ExecutorManager.getExecutor().submit {
            // evaluateCampaign takes moduleName before campaignId, the reverse of this method's
            // parameter order, so the arguments are swapped here.
            evaluateCampaign(context, moduleName, campaignId, evaluationTriggerPoint, jobCompletion)
        }
    }

    /**
     * Runs the migration synchronously on the calling thread. Each unencrypted and encrypted
     * instance and adapter must be passed in its matching slot.
     */
    fun migrateDatabase(context: Context,
                        unencryptedSdkInstance: SdkInstance,
                        encryptedSdkInstance: SdkInstance,
                        unencryptedDbAdapter: DbAdapter,
                        encryptedDbAdapter: DbAdapter) {
        DatabaseMigrator(
            context,
            unencryptedSdkInstance,
            encryptedSdkInstance,
            unencryptedDbAdapter,
            encryptedDbAdapter
        ).migrate()
    }

    fun trackEvent(context: Context,
                   sdkInstance: SdkInstance,
                   module: CampaignModule,
                   event: Event) =
    InstanceManager.getTriggerModule(context, sdkInstance, module).scheduleEventEvaluation(event)

    fun refreshCampaigns(context: Context,
                         sdkInstance: SdkInstance,
                         module: CampaignModule) =
        InstanceManager.getTriggerModule(context, sdkInstance, module).scheduleModuleInitialisation()

    /**
     * Passes the campaign list to the module unchanged; the module builds campaign paths from it.
     */
    fun saveCampaigns(context: Context,
                      sdkInstance: SdkInstance,
                      module: CampaignModule, campaignsData: List<CampaignTrigger>) =
        InstanceManager.getTriggerModule(context, sdkInstance, module).createCampaignPaths(campaignsData)
}
