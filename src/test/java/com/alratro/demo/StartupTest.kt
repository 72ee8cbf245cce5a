/*
 * Checks that launching the app leads to the same polling setup as each BootReceiver broadcast,
 * boot completed and the restart action. That setup is one persisted periodic job and a started
 * poller service.
 */
package com.alratro.demo

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!

    private fun assertPollingStarted() {
        // single() shows exactly one job is pending: id 7701, repeating every 15 × 60 × 1000 =
        // 900000 ms.
        val job = scheduler.allPendingJobs.single()
        assertEquals(7701, job.id)
        assertEquals(NotificationJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)
        assertEquals(15 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)
        @Suppress("DEPRECATION")
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertEquals(NotificationPollerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun launchSchedulesTheJobAndStartsThePoller() {
        assertTrue(app is MainApplication)
        assertPollingStarted()
    }

    @Test
    fun bootReceiverDeclaredInTheManifestRestartsPolling() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, BootReceiver.ACTION_RESTART_POLLER)) {
            // Undoes what launch already did, so only the broadcast's effect is checked.
            scheduler.cancelAll()
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(action))
            // Delivers the broadcast, which is queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            assertPollingStarted()
        }
    }
}
