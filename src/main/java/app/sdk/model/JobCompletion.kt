/*
 * Pairs a scheduled job's parameters with the listener that receives its completion.
 */
package app.sdk.model

import android.app.job.JobParameters
import app.sdk.job.JobCompleteListener

class JobCompletion(val jobParameters: JobParameters, val jobCompleteListener: JobCompleteListener)
