/*
 * Pairs a scheduled job's parameters with a flag saying whether it needs rescheduling.
 */
package app.sdk.model

import android.app.job.JobParameters

class JobState(val jobParameters: JobParameters, val isNeedsReschedule: Boolean)
