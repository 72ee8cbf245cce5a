/*
 * Handles its broadcasts by scheduling the periodic polling job and starting the foreground poller
 * service through NotificationHelper. Both calls catch their own failures, so a refused start
 * cannot crash the receiver.
 */
package com.alratro.demo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-registers the polling JobScheduler job and starts the poller service
 * whenever a broadcast arrives, e.g. [ACTION_RESTART_POLLER].
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context leaves nothing to schedule with, so the broadcast is ignored.
        if (context == null) return
        NotificationHelper.scheduleJob(context)
        NotificationHelper.startPollerService(context)
    }

    companion object {
        const val ACTION_RESTART_POLLER = "com.alratro.demo.ACTION_RESTART_POLLER"
    }
}
