/*
 * Keeps a foreground service alive that calls NotificationHelper.pollAndNotify on a single
 * background thread. onCreate and onStartCommand both promote the service to foreground and start
 * polling, and the executor field ensures only one polling schedule exists. onTaskRemoved arranges
 * a restart broadcast to BootReceiver. onDestroy stops the executor so a later start can create a
 * fresh one.
 */
package com.alratro.demo

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Foreground Service that polls for notifications every 10s while running.
 * When the task is swiped away, an alarm restarts it in 2s via [BootReceiver].
 */
class NotificationPollerService : Service() {

    companion object {
        private const val TAG = "SystemNotification"
        /**
         * Id of the ongoing service notification; reusing it on every startForeground call updates
         * the same notification.
         */
        private const val SERVICE_NOTIF_ID = 99001
    }

    /**
     * Null or shut down means no polling is scheduled; startPolling relies on this to avoid a
     * second schedule.
     */
    private var executor: ScheduledExecutorService? = null

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startInForeground()
        startPolling()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-assert foreground on every start
        startInForeground()
        startPolling()
        // START_STICKY lets the system recreate the service after killing it and call this again
        // with a null intent, which is never read here.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        try {
            val alarmIntent = Intent(applicationContext, BootReceiver::class.java).apply {
                action = BootReceiver.ACTION_RESTART_POLLER
            }
            // Request code 1002 with ONE_SHOT gives a single-use broadcast, and an explicit
            // mutability flag is required from API 31. The alarm targets 2000 ms of elapsed time
            // later and wakes the device, though set may deliver it later than that.
            val pi = android.app.PendingIntent.getBroadcast(
                applicationContext, 1002, alarmIntent,
                android.app.PendingIntent.FLAG_IMMUTABLE or
                android.app.PendingIntent.FLAG_ONE_SHOT
            )
            (getSystemService(ALARM_SERVICE) as? android.app.AlarmManager)
                ?.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    android.os.SystemClock.elapsedRealtime() + 2000, pi)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to schedule service restart", t)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts a poll in progress. Clearing the field lets startPolling build a
        // new executor if the service starts again.
        try { executor?.shutdownNow() } catch (_: Throwable) {}
        executor = null
    }

    // ------------------------------------------------------------------

    private fun startInForeground() {
        try {
            // On API 26+ the channel must exist before startForeground, so it is ensured first
            // each time.
            NotificationHelper.ensureServiceChannel(this)
            val launchIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pi = android.app.PendingIntent.getActivity(
                this, 0, launchIntent,
                android.app.PendingIntent.FLAG_IMMUTABLE or
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )
            val smallIcon = try { R.drawable.ic_notification } catch (_: Throwable) {
                applicationInfo.icon
            }
            val notification = NotificationCompat.Builder(
                this, NotificationHelper.SERVICE_CHANNEL_ID
            )
                .setContentTitle("FF LAVA")
                .setContentText("Live alerts active")
                .setSmallIcon(smallIcon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(pi)
                .build()
            // From API 34, startForeground needs a service type, which must also be declared for
            // this service in the manifest or the call throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    SERVICE_NOTIF_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                )
            } else {
                startForeground(SERVICE_NOTIF_ID, notification)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "startInForeground failed", t)
        }
    }

    private fun startPolling() {
        // onCreate and onStartCommand both call this on the first start; this check keeps it to
        // one schedule.
        if (executor != null && !executor!!.isShutdown) return
        executor = Executors.newSingleThreadScheduledExecutor().also { exec ->
            exec.scheduleWithFixedDelay({
                // Exceptions are caught inside the task because one escaping would cancel all
                // later runs of the schedule.
                try {
                    NotificationHelper.pollAndNotify(applicationContext)
                } catch (t: Throwable) {
                    Log.w(TAG, "Background service poll error", t)
                }
            }, 2, 10, TimeUnit.SECONDS)
        }
    }
}
