package utils

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.PackageManager
import app.sdk.model.SdkInstance

/**
 * Keeps the job across a reboot where the app may know of reboots.
 */
fun applyJobConstraints(context: Context, jobBuilder: JobInfo.Builder) {
    // A persisted job needs the boot permission; scheduling one without it fails. Without it the
    // job does not survive a reboot.
    if (context.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
        jobBuilder.setPersisted(true)
    }
}

/**
 * Cancels the scheduled job with [jobId]; -1 stands for none.
 */
fun Context.cancelJob(sdkInstance: SdkInstance, jobId: Int) {
    if (jobId == -1) return
    sdkInstance.logger.log { "Core_JobUtils cancelJob() : $jobId" }
    (getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(jobId)
}
