/*
 * Drives AppUpdateModule as React Native JS would, against a live NotificationServer that serves
 * update APKs. Each test settles a mocked promise and reads back how it was settled. The download
 * tests also finish the system download through completeDownload, then check the installer intent
 * and the JS event that follow. The APKs are signed when the tests run, so signer checks compare
 * real certificates.
 */
package com.alratro.demo

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import stubs.NotificationServer

import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkPackageManager::class])
class AppUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsContext(app)
    /**
     * Picked by type from what the package creates; single() fails if the package creates none or
     * more than one.
     */
    private val module = SystemNotificationPackage().createNativeModules(js).filterIsInstance<AppUpdateModule>().single()
    /**
     * The module downloads to and installs from this file: tests put APKs here by hand and compare
     * it with the download's destination.
     */
    private val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FFLAVA_update.apk")
    private lateinit var maps: MockedStatic<Arguments>
    private lateinit var stub: NotificationServer

    @Before
    fun setUp() {
        // Makes the module's Arguments.createMap calls return a JavaOnlyMap; tearDown closes the
        // static mock.
        maps = javaOnlyMaps()
        // Port 0 lets the system pick a free port, which stub.url reports; /files/ serves the
        // temporary folder.
        stub = NotificationServer(0, folder.root)
        Apks.installAppSignedWith(app)
        // FileProvider keeps each authority's roots across tests; Robolectric gives each test new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        maps.close()
        stub.stop()
    }

    private fun assertInstallerStarted() {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.alratro.demo.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun getAppVersionResolvesTheManifestVersion() {
        val promise = jsPromise()
        module.getAppVersion(promise)
        // Index 0 is the method name, so index 1 is the map the promise was resolved with.
        val version = promise.settled()[1] as JavaOnlyMap
        assertEquals(1, version.getInt("versionCode"))
        assertEquals("1.0", version.getString("versionName"))
    }

    @Test
    fun installDownloadedApkInstallsOnlyAnApkSignedLikeTheApp() {
        var promise = jsPromise()
        module.installDownloadedApk(promise)
        // Nothing is at the download path yet.
        assertEquals(listOf("reject", "ERR_FILE", "APK file not found"), promise.settled())

        // One APK is signed with another key, and one is signed with the app's key but built for
        // com.example.other; both are rejected and start no installer.
        for (wrong in listOf(Apks.signed("other"), Apks.signed("app", otherPackage = true))) {
            wrong.copyTo(apk, overwrite = true)
            promise = jsPromise()
            module.installDownloadedApk(promise)
            assertEquals(listOf("reject", "ERR_INSTALL"), promise.settled().take(2))
            assertNull(shadowOf(app).nextStartedActivity)
        }

        Apks.signed("app").copyTo(apk, overwrite = true)
        promise = jsPromise()
        module.installDownloadedApk(promise)
        assertEquals(listOf("resolve", true), promise.settled())
        assertInstallerStarted()
    }

    @Test
    fun downloadIsInstalledAndReportedOnItsOwnCompletionAfterItsActivityIsGone() {
        Apks.signed("app").copyTo(File(folder.root, "update.apk"))
        // Leftover content at the download path; the assertion below shows the download's start
        // removes it.
        apk.writeText("old")
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup()
        js.onHostResume(activity.get())
        val promise = jsPromise()
        module.startDownloadAndInstall("${stub.url}/files/update.apk", promise)
        // The host activity ends before the download does, and HostActivity unregisters its
        // receivers, so completion is handled here only by a receiver not held by the activity.
        js.onHostDestroy()
        activity.destroy()
        assertFalse(apk.exists())
        val id = (promise.settled()[1] as Double).toLong()
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals(apk.path, request.destination.path)

        // A valid APK is already in place, so acting on another id's broadcast would start an
        // installer.
        Apks.signed("app").copyTo(apk)
        // id + 1 is a download this module never queued.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(js.events.isEmpty())

        // Fetches update.apk into the destination and broadcasts completion for the right id.
        completeDownload(app, id)
        assertInstallerStarted()
        assertEquals(listOf("onUpdateDownloadComplete" to null), js.events)
    }

    @Test
    fun failedDownloadInstallsNothing() {
        val promise = jsPromise()
        // The server answers 404, so completeDownload deletes the destination before broadcasting.
        module.startDownloadAndInstall("${stub.url}/files/missing.apk", promise)
        completeDownload(app, (promise.settled()[1] as Double).toLong())
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(js.events.isEmpty())
    }
}
