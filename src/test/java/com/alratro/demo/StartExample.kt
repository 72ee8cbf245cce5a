/*
 * The README's start, not a test: runs the app under Robolectric as a device would, against the
 * notification server stand-in (stubs/) already running. It plays React Native's JS calling the
 * modules, and Android creating the poller service and completing the download (see Hosts.kt).
 * Properties: stub (default http://127.0.0.1:8080), files (the stub's folder, default
 * target/stub-files), seconds (how long it prints the notifications that the app posts, default 60).
 */
package com.alratro.demo

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

import com.facebook.react.bridge.Promise

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkPackageManager::class])
class StartExample {

    @Test
    fun run() {
        // Robolectric has created MainApplication from the manifest: the job is scheduled.
        val app = RuntimeEnvironment.getApplication()
        val stub = System.getProperty("stub", "http://127.0.0.1:8080")
        app.getSharedPreferences("fflava_notifications_prefs", Context.MODE_PRIVATE).edit()
            .putString("poll_url", "$stub/api/notifications/poll").commit()

        // React Native's part: the modules of SystemNotificationPackage, called by name as JS would.
        val js = JsContext(app)
        val modules = SystemNotificationPackage().createNativeModules(js).associateBy { it.name }
        (modules["SystemNotificationModule"] as SystemNotificationModule).setUserId("demo-user")
        println("JS: SystemNotificationModule.setUserId(\"demo-user\")")

        val update = modules["AppUpdateModule"] as AppUpdateModule
        Apks.installAppSignedWith(app)
        val served = File(System.getProperty("files", "target/stub-files")).apply { mkdirs() }
        Apks.signed("app").copyTo(File(served, "update.apk"), overwrite = true)
        fun installer() = shadowOf(app).nextStartedActivity?.let { "$it data=${it.data}" }
        javaOnlyMaps().use {
            fun call(method: String, invoke: (Promise) -> Unit) =
                jsPromise().also { invoke(it); println("JS: AppUpdateModule.$method -> ${it.settled()}") }.settled()
            call("getAppVersion()") { update.getAppVersion(it) }
            val url = "$stub/files/update.apk"
            val id = call("startDownloadAndInstall(\"$url\")") { update.startDownloadAndInstall(url, it) }[1] as Double
            completeDownload(app, id.toLong())
            println("installer: ${installer()}")
            println("JS events: ${js.events}")
            call("installDownloadedApk()") { update.installDownloadedApk(it) }
            println("installer: ${installer()}")
        }

        // Android's part: it creates and starts the poller service, which then polls every 10 s.
        Robolectric.buildService(NotificationPollerService::class.java).create().startCommand(0, 1)
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val printed = mutableSetOf<Int>()
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            for (posted in notifications.activeNotifications) {
                val extras = posted.notification.extras
                if (printed.add(posted.id)) {
                    println("posted id=${posted.id} title=${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                        "text=${extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
            }
            Thread.sleep(500)
        }
    }
}
