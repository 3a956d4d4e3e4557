/*
 * A single-method callback, usable as a lambda, that receives a finished job's state.
 */
package app.sdk.job

import app.sdk.model.JobState

fun interface JobCompleteListener {
    fun onJobComplete(jobState: JobState)
}
