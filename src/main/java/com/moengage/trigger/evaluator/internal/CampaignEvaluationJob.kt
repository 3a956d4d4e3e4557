/*
 * Reads the campaign id and module from the job's extras and starts a background evaluation with a
 * completion that calls back into this service. That callback then finishes the job.
 */
package com.moengage.trigger.evaluator.internal

import android.app.job.JobParameters
import android.app.job.JobService
import app.sdk.job.JobCompleteListener
import app.sdk.model.JobCompletion
import app.sdk.model.JobState
import app.trigger.CampaignController
import app.trigger.model.TriggerPoint

/**
 * Runs when a campaign's "has not executed" wait is over, and evaluates the campaign.
 */
class CampaignEvaluationJob : JobService(), JobCompleteListener {

    /**
     * Returning true keeps the job running until jobFinished is called. A missing extra returns
     * false, which ends the job at once.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val campaignId = params.extras.getString("campaign_id") ?: return false
        val module = params.extras.getString("campaign_module") ?: return false
        CampaignController.evaluateInBackground(
            applicationContext, campaignId, module, TriggerPoint.SCHEDULED_JOB, JobCompletion(params, this)
        )
        return true
    }

    /**
     * Returning false means a stopped job is not rescheduled.
     */
    override fun onStopJob(params: JobParameters) = false

    override fun onJobComplete(jobState: JobState) {
        jobFinished(jobState.jobParameters, jobState.isNeedsReschedule)
    }
}
