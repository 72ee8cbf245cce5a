/*
 * Exercises NotificationHelper's polling against a live NotificationServer. Each test points
 * poll_url at the server, posts items over HTTP, polls, and reads back the seen-id set and the
 * posted notifications. The first poll of a run only records ids. Later polls post one
 * notification per unseen id, from the items the server picks by the x-user-id header. The last
 * tests check that the poller service and the job poll on their own, and that the service
 * schedules a restart.
 */
package com.alratro.demo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Context

import com.facebook.react.bridge.BridgeReactContext

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.NotificationServer

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PollingTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The polling code reads poll_url from this preferences file and keeps its seen ids here under
     * seen_notification_ids.
     */
    private val prefs = app.getSharedPreferences("fflava_notifications_prefs", Context.MODE_PRIVATE)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var stub: NotificationServer

    @Before
    fun startStub() {
        stub = NotificationServer(0, folder.root)
        // Every test polls this server's poll endpoint unless it repoints poll_url.
        pollFrom("/api/notifications/poll")
    }

    @After
    fun stopStub() = stub.stop()

    private fun pollFrom(path: String) = prefs.edit().putString("poll_url", stub.url + path).commit()

    /**
     * null means no poll has stored a set yet, so the first run has not ended.
     */
    private fun seenIds() = prefs.getStringSet("seen_notification_ids", null)

    private fun post(vararg fields: Pair<String, String>) {
        val conn = URL(stub.url + "/api/notifications").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(JSONObject(fields.toMap()).toString().toByteArray()) }
        assertEquals(201, conn.responseCode)
    }

    /**
     * The service and the job poll off the test thread, so tests wait in real time, checking every
     * 50 ms for up to 10 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * The notification id comes from the item id: hashCode modulo 100000, made non-negative. "bn"
     * hashes to 98 × 31 + 110 = 3148, so its id is 3148.
     */
    private fun notification(itemId: String): Notification? =
        notifications.getNotification(Math.abs(itemId.hashCode() % 100000))

    @Test
    fun firstPollOnlyRecordsThenEachNewItemIsPostedOnce() {
        post("id" to "old", "title" to "Old")
        NotificationHelper.pollAndNotify(app)
        assertEquals(setOf("old"), seenIds())
        assertEquals(0, notifications.size())

        post("id" to "bn", "title" to "T1", "messageBn" to "বার্তা", "messageEn" to "english")
        post("id" to "en", "title" to "T2", "messageEn" to "english")
        post("id" to "plain", "title" to "T3")
        // An item with no id is neither recorded nor shown.
        post("title" to "no id")
        NotificationHelper.pollAndNotify(app)
        // The second poll finds every id already seen and posts nothing more.
        NotificationHelper.pollAndNotify(app)

        assertEquals(setOf("old", "bn", "en", "plain"), seenIds())
        assertEquals(3, notifications.size())
        val posted = notification("bn")!!
        assertEquals(NotificationHelper.ALERT_CHANNEL_ID, posted.channelId)
        assertEquals("T1", posted.extras.getString(Notification.EXTRA_TITLE))
        // messageBn wins over messageEn. With only messageEn, that is the text; with neither, the
        // title is.
        assertEquals("বার্তা", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("english", notification("en")!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("T3", notification("plain")!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun userIdFromTheModuleSelectsThatUsersItems() {
        post("id" to "all", "title" to "All")
        // Ends the first run, so the items posted next can be shown.
        NotificationHelper.pollAndNotify(app)
        post("id" to "mine", "title" to "Mine", "userId" to "u42")
        post("id" to "theirs", "title" to "Theirs", "userId" to "u7")
        val module = SystemNotificationPackage().createNativeModules(BridgeReactContext(app))
            .filterIsInstance<SystemNotificationModule>().single()
        // Stored through the JS module. Later polls send it as x-user-id, so the server adds u42's
        // items and leaves out u7's.
        module.setUserId("u42")
        NotificationHelper.pollAndNotify(app)
        assertEquals(setOf("all", "mine"), seenIds())
        assertEquals("Mine", notification("mine")!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun failedOrShapelessAnswersChangeNothing() {
        post("id" to "a", "title" to "A")
        File(folder.root, "empty.json").writeText("{}")
        // A 404, and a 200 body without a notifications array: neither may store a seen set.
        for (path in listOf("/nowhere", "/files/empty.json")) {
            pollFrom(path)
            NotificationHelper.pollAndNotify(app)
            assertNull(seenIds())
        }
    }

    @Test
    fun anEmptyFirstPollEndsTheFirstRun() {
        NotificationHelper.pollAndNotify(app)
        // An empty set, unlike null, marks the first run as over.
        assertEquals(emptySet<String>(), seenIds())
        post("id" to "first", "title" to "First")
        NotificationHelper.pollAndNotify(app)
        assertEquals("First", notification("first")!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun seenIdsAreCutTo200KeepingThoseStillServed() {
        // 200 ids are already seen. The server serves old1..old199 and new, so old200 is the only
        // seen id it no longer serves.
        prefs.edit().putStringSet("seen_notification_ids", (1..200).map { "old$it" }.toSet()).commit()
        (1..199).forEach { post("id" to "old$it", "title" to "Old") }
        post("id" to "new", "title" to "New")
        NotificationHelper.pollAndNotify(app)
        NotificationHelper.pollAndNotify(app)
        // new makes 201 ids; the set comes back to 200 with new kept. Only new is posted, because
        // the rest were already seen.
        assertEquals(200, seenIds()!!.size)
        assertTrue("new" in seenIds()!!)
        assertEquals(1, notifications.size())
    }

    @Test
    fun pollerServiceRunsInForegroundAndPollsByItself() {
        post("id" to "a", "title" to "A")
        val controller = Robolectric.buildService(NotificationPollerService::class.java).create()
        // onCreate must call startForeground with an ongoing notification on the service channel.
        val ongoing = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(NotificationHelper.SERVICE_CHANNEL_ID, ongoing.channelId)
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        waitFor { seenIds() == setOf("a") }
        controller.destroy()
    }

    @Test
    fun taskRemovalSchedulesARestartThroughBootReceiver() {
        val service = Robolectric.buildService(NotificationPollerService::class.java).create().get()
        service.onTaskRemoved(null)
        // The restart is an elapsed-realtime wakeup alarm whose PendingIntent broadcasts
        // ACTION_RESTART_POLLER to BootReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        val restart = shadowOf(alarm.operation)
        assertTrue(restart.isBroadcastIntent)
        assertEquals(BootReceiver.ACTION_RESTART_POLLER, restart.savedIntent.action)
        assertEquals(BootReceiver::class.java.name, restart.savedIntent.component!!.className)
        service.onDestroy()
    }

    @Test
    fun jobPollsOnceStartsThePollerAndFinishes() {
        post("id" to "a", "title" to "A")
        // MainApplication.onCreate already started the poller at launch; clearing it makes the
        // service checked below the job's own.
        shadowOf(app).clearStartedServices()
        val job = Robolectric.buildService(NotificationJobService::class.java).create().get()
        // true means the job goes on after onStartJob returns; it reports finished later.
        assertTrue(job.onStartJob(mock(JobParameters::class.java)))
        waitFor { shadowOf(job).isJobFinished }
        assertEquals(setOf("a"), seenIds())
        assertEquals(NotificationPollerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
