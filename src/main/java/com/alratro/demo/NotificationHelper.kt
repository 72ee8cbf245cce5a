/*
 * Holds the notification code shared by the job, the boot receiver and the poller service. It
 * creates the alert and service channels, stores the user id in private SharedPreferences, posts
 * alerts, polls a server and schedules the periodic job. pollAndNotify is the core path: it
 * fetches a JSON list, checks each item id against the set of already-seen ids in the same
 * preferences file, posts only new items, and writes the updated set back. Both the job thread and
 * the service's executor call it, so it is synchronized on this object and must run off the main
 * thread.
 */
package com.alratro.demo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Shared notification logic. Used by:
 *  - NotificationJobService  (JobScheduler - fires every 15 min, survives reboot)
 *  - BootReceiver            (re-enqueues the job and starts the poller service)
 *
 * The foreground service channel  ("fflava_bg_service") is created here so every
 * entry point that might start the service also guarantees the channel exists.
 */
object NotificationHelper {

    const val ALERT_CHANNEL_ID   = "fflava_notifications_v9"
    const val SERVICE_CHANNEL_ID = "fflava_bg_service"

    private const val ALERT_CHANNEL_NAME = "FF LAVA Game Alerts"
    private const val ALERT_CHANNEL_DESC =
        "FF LAVA Game Results, Bazi Alerts and Account Notifications"
    private const val SERVICE_CHANNEL_NAME = "FF LAVA Live Service"

    /**
     * Fixed id, so each scheduleJob call replaces the same job instead of adding another.
     */
    private const val JOB_ID    = 7701
    private const val PREFS_NAME = "fflava_notifications_prefs"
    /**
     * Stored set of string ids already recorded; its absence marks the first poll.
     */
    private const val KEY_SEEN_IDS = "seen_notification_ids"
    /**
     * Sent as the x-user-id header whenever it is not empty.
     */
    private const val KEY_USER_ID  = "auth_user_id"
    /**
     * Address polled for notifications; when it is not set, the server's given address is used.
     */
    private const val KEY_POLL_URL = "poll_url"

    private const val TAG = "SystemNotification"

    // ------------------------------------------------------------------
    // Channel creation
    // ------------------------------------------------------------------

    /** Alert channel – used for actual game result notifications (HIGH importance). */
    fun ensureAlertChannel(context: Context) {
        try {
            // Channels exist only from API 26; earlier versions take sound and priority from each
            // notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            // Delete legacy channels
            try {
                // Deleting an id that does not exist has no effect, so running this on every call
                // changes nothing once these channels are gone.
                mgr.deleteNotificationChannel("skillplay_main_channel")
                mgr.deleteNotificationChannel("fflava_notifications_v3")
                mgr.deleteNotificationChannel("fflava_notifications_v4")
                mgr.deleteNotificationChannel("fflava_notifications_v5")
                mgr.deleteNotificationChannel("fflava_notifications_v6")
                mgr.deleteNotificationChannel("fflava_notifications_v7")
                mgr.deleteNotificationChannel("fflava_notifications_v8")
            } catch (_: Throwable) {}

            val soundUri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION
            )
            val attrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Importance, sound and vibration are fixed when a channel id is first created. Later
            // calls with the same id only update name and description and keep the user's choices.
            val ch = NotificationChannel(ALERT_CHANNEL_ID, ALERT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH).apply {
                description         = ALERT_CHANNEL_DESC
                enableVibration(true)
                setShowBadge(true)
                setSound(soundUri, attrs)
            }
            mgr.createNotificationChannel(ch)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to create alert channel", t)
        }
    }

    /** Silent service channel (MIN importance). */
    fun ensureServiceChannel(context: Context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            val ch = NotificationChannel(SERVICE_CHANNEL_ID, SERVICE_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_MIN).apply {
                description = "Keeps live game result alerts active"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            mgr.createNotificationChannel(ch)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to create service channel", t)
        }
    }

    // ------------------------------------------------------------------
    // Prefs helpers
    // ------------------------------------------------------------------

    fun getUserId(context: Context): String {
        // Returns "" when nothing is stored or the preferences cannot be read, and callers treat
        // "" as no user.
        return try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_USER_ID, "") ?: ""
        } catch (_: Throwable) { "" }
    }

    fun setUserId(context: Context, userId: String?) {
        try {
            // A null id is stored as "", which getUserId reports the same as never set. apply
            // writes asynchronously.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_USER_ID, userId ?: "").apply()
        } catch (e: Throwable) { Log.w(TAG, "Failed to save userId", e) }
    }

    // ------------------------------------------------------------------
    // Notification display
    // ------------------------------------------------------------------

    fun displayNotification(context: Context, title: String, message: String, id: Int) {
        try {
            ensureAlertChannel(context)
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP brings an existing MainActivity forward instead of stacking a copy.
                // NEW_TASK is needed because the context is not necessarily an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using the notification id as the request code gives each notification its own
            // PendingIntent. With UPDATE_CURRENT, a repeated id reuses and refreshes that intent.
            val pi = PendingIntent.getActivity(
                context, id, launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val smallIcon = try { R.drawable.ic_notification } catch (_: Throwable) {
                context.applicationInfo.icon
            }
            val soundUri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION
            )
            // Priority, sound, vibration and defaults matter only before API 26; from API 26 on,
            // the alert channel's settings govern.
            val builder = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setSound(soundUri)
                .setVibrate(longArrayOf(0L, 300L, 200L, 300L))
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // Posting with an id that is already showing replaces that notification instead of
            // adding a second one.
            mgr?.notify(id, builder.build())
            Log.d(TAG, "Displayed notification id=$id title=$title")
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to post notification", t)
        }
    }

    // ------------------------------------------------------------------
    // Background polling
    // ------------------------------------------------------------------

    @Synchronized
    fun pollAndNotify(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be modified, so it is copied before new ids
        // are added.
        val seenIds   = prefs.getStringSet(KEY_SEEN_IDS, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        val userId    = getUserId(context)

        val conn = (URL(prefs.getString(KEY_POLL_URL, "https://notifications.example/api/notifications/poll"))
            .openConnection() as HttpURLConnection).apply {
            requestMethod  = "GET"
            // Both timeouts are 8 s, so a stalled server can cost about 16 s per poll while this
            // object's lock is held.
            connectTimeout = 8000
            readTimeout    = 8000
            setRequestProperty("User-Agent", "FFLAVA-Android")
            if (userId.isNotEmpty()) setRequestProperty("x-user-id", userId)
        }
        try {
            // Any non-200 response leaves the seen set untouched. Exceptions from connecting,
            // reading or JSON parsing propagate to the caller after finally disconnects.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val body   = reader.readText()
                reader.close()
                // A body without a notifications array ends the poll without saving anything.
                val notifications = JSONObject(body).optJSONArray("notifications") ?: return

                // On the first run existing notifications are only recorded, not shown
                val isFirstRun = !prefs.contains(KEY_SEEN_IDS)
                var hasChanged = false

                for (i in 0 until notifications.length()) {
                    val item     = notifications.getJSONObject(i)
                    val nId      = item.optString("id", "")
                    // Items without an id cannot be tracked and are skipped. An id repeated within
                    // one response is handled only at its first occurrence.
                    if (nId.isEmpty() || seenIds.contains(nId)) continue

                    seenIds.add(nId)
                    hasChanged = true
                    // The id is recorded before posting, so an item is shown at most once even if
                    // posting fails.
                    if (!isFirstRun) {
                        val title = item.optString("title", "FF LAVA নোটিফিকেশন")
                        val bn    = item.optString("messageBn", "")
                        val en    = item.optString("messageEn", "")
                        // Text is chosen as messageBn, then messageEn, then the title. The
                        // notification id folds the string hash into 0..99999; for example, a hash
                        // of -123456789 gives -56789 after % and 56789 after abs.
                        displayNotification(context, title, when {
                            bn.isNotEmpty() -> bn
                            en.isNotEmpty() -> en
                            else            -> title
                        }, Math.abs(nId.hashCode() % 100000))
                    }
                }
                // An empty first response still saves an empty set, which ends the first run.
                if (hasChanged || isFirstRun) {
                    // Caps the stored set at 200 entries, or at the number of ids in this response
                    // if that is larger, keeping the ids that the server still returns first.
                    val trimmed = if (seenIds.size > 200) {
                        val returnedIds = (0 until notifications.length())
                            .map { notifications.getJSONObject(it).optString("id", "") }.toSet()
                        seenIds.sortedBy { it !in returnedIds }.take(maxOf(200, returnedIds.size)).toMutableSet()
                    } else seenIds
                    prefs.edit().putStringSet(KEY_SEEN_IDS, trimmed).apply()
                }
            }
        } finally {
            // Runs on every exit path, including the early return for a missing array and any
            // thrown exception.
            conn.disconnect()
        }
    }

    // ------------------------------------------------------------------
    // JobScheduler
    // ------------------------------------------------------------------

    /** Starts the foreground poller service. */
    fun startPollerService(context: Context) {
        try {
            val serviceIntent = Intent(context, NotificationPollerService::class.java)
            // From API 26, a background start must use startForegroundService, and the service
            // must then call startForeground within a few seconds; NotificationPollerService does
            // this in onCreate and onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (t: Throwable) {
            // Newer Android versions may refuse foreground starts from the background and throw.
            // That failure is only logged, and the periodic job keeps polling.
            Log.w(TAG, "Could not start foreground poller service: ${t.message}")
        }
    }

    fun scheduleJob(context: Context) {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE)
                as? JobScheduler ?: return
            val component = ComponentName(context, NotificationJobService::class.java)
            // The 15-minute period is the shortest JobScheduler accepts. setPersisted needs the
            // RECEIVE_BOOT_COMPLETED permission, and without it scheduling throws and the failure
            // is logged.
            val info = JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)         // survives device reboot
                .setPeriodic(15 * 60 * 1000L) // every 15 minutes
                .build()
            // Scheduling with an existing JOB_ID replaces that job, so repeated calls keep a
            // single job.
            scheduler.schedule(info)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to schedule notification job", t)
        }
    }
}
