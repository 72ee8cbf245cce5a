/*
 * Runs each periodic job by polling once on a background thread and then making sure the
 * foreground poller service is running. It reports completion to JobScheduler when done.
 */
package com.alratro.demo

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

import java.util.concurrent.Executors

/**
 * JobService scheduled by [NotificationHelper.scheduleJob].
 * Runs every 15 minutes while the device has network connectivity.
 */
class NotificationJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        // onStartJob is called on the main thread, where network access is not allowed, so the
        // poll moves to a separate thread, which ends after it, as the executor is shut down.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                NotificationHelper.pollAndNotify(applicationContext)
                // Ensure the background service is up too
                NotificationHelper.startPollerService(applicationContext)
            } catch (t: Throwable) {
                Log.w("SystemNotification", "JobService poll failed", t)
            } finally {
                // Called in finally so the job always ends. false asks for no retry, and the
                // periodic schedule still triggers the next run.
                jobFinished(params, false)
            }
        }
        executor.shutdown()
        return true // work running asynchronously
    }

    /** Called when the system stops the job; asks for it to be rescheduled. */
    override fun onStopJob(params: JobParameters?): Boolean = true
}
