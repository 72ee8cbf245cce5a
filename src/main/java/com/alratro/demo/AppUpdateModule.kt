/*
 * Exposes app-update operations to React Native JS: it reads the installed version, downloads an
 * APK through the system DownloadManager into the app's external Downloads folder, and hands that
 * file to the package installer. startDownloadAndInstall queues the download and registers a
 * one-off completion receiver. That receiver installs the file and emits onUpdateDownloadComplete.
 * installDownloadedApk reuses a file that is already there. Both paths go through installApk,
 * which refuses any APK whose package name and signing certificates do not match the running app.
 * The shared file name ties the three together, and downloadId links the queued request to its
 * completion broadcast.
 */
package com.alratro.demo

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File

class AppUpdateModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Id of the most recent queued download. The completion receiver compares each broadcast's
     * EXTRA_DOWNLOAD_ID against it, and -1 means nothing has been queued.
     */
    private var downloadId: Long = -1
    /**
     * Last registered completion receiver; it unregisters itself after handling its own download,
     * or is unregistered when a newer download is queued.
     */
    private var onCompleteReceiver: BroadcastReceiver? = null

    /**
     * Name under which JS reaches this module through NativeModules.
     */
    override fun getName(): String {
        return "AppUpdateModule"
    }

    @ReactMethod
    fun getAppVersion(promise: Promise) {
        try {
            // Flag 0 is enough, because versionCode and versionName are filled without extra
            // flags.
            val pInfo: PackageInfo = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            // From API 28 the code is read as a Long whose low 32 bits hold versionCode, so toInt
            // keeps it; for example, 42 stays 42.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
            val map = Arguments.createMap().apply {
                putInt("versionCode", versionCode)
                // A null versionName resolves as "1.0.0", so JS always receives a string.
                putString("versionName", pInfo.versionName ?: "1.0.0")
            }
            promise.resolve(map)
        } catch (t: Throwable) {
            Log.e("AppUpdateModule", "Failed to get app version", t)
            // Any failure, including a package lookup failure, rejects with ERR_VERSION and the
            // exception message.
            promise.reject("ERR_VERSION", t.message)
        }
    }

    @ReactMethod
    fun installDownloadedApk(promise: Promise) {
        try {
            // Falls back to the application context when no activity is in front; both resolve the
            // same app-specific Downloads directory.
            val activity = reactContext.currentActivity ?: reactContext.applicationContext
            val targetFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FFLAVA_update.apk")
            if (targetFile.exists()) {
                installApk(targetFile)
                // Resolves true once the installer intent has been started, not once installation
                // finishes. A signature mismatch throws from installApk and rejects with
                // ERR_INSTALL.
                promise.resolve(true)
            } else {
                promise.reject("ERR_FILE", "APK file not found")
            }
        } catch (t: Throwable) {
            promise.reject("ERR_INSTALL", t.message)
        }
    }

    @ReactMethod
    fun startDownloadAndInstall(apkUrl: String, promise: Promise) {
        try {
            val activity = reactContext.currentActivity ?: reactContext.applicationContext

            // Delete any old downloaded APK file
            try {
                // Deleting first means a file found later under this name can only come from the
                // new download. A failed delete is ignored and the download still proceeds.
                val oldApkFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FFLAVA_update.apk")
                if (oldApkFile.exists()) {
                    oldApkFile.delete()
                }
            } catch (_: Throwable) {}

            val request = DownloadManager.Request(Uri.parse(apkUrl))
            request.setTitle("FF LAVA Update")
            request.setDescription("Downloading latest version...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Writes into the app-specific external directory, which needs no storage permission.
            // The receiver and installDownloadedApk read this same path.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "FFLAVA_update.apk")
            request.setMimeType("application/vnd.android.package-archive")

            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns at once. The download runs in the system DownloadManager, and
            // completion arrives later as a broadcast.
            downloadId = downloadManager.enqueue(request)

            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // A receiver still waiting for an earlier download would fire again on the new id.
            try { onCompleteReceiver?.let { reactContext.applicationContext.unregisterReceiver(it) } } catch (_: Throwable) {}
            onCompleteReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // A null intent or a missing extra yields -1, which cannot match the id stored
                    // just before registration.
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
                    // Broadcasts for other download ids are ignored, and the receiver stays
                    // registered until its own id arrives.
                    if (id == downloadId) {
                        try {
                            val apkFile = File(reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FFLAVA_update.apk")
                            // The broadcast also fires when a download fails, so only an existing
                            // file leads to the install and the JS event.
                            if (apkFile.exists()) {
                                installApk(apkFile)
                                // Emitted only after installApk returns, so a signature mismatch
                                // suppresses the event and is only logged.
                                sendEvent("onUpdateDownloadComplete", null)
                            }
                        } catch (t: Throwable) {
                            Log.e("AppUpdateModule", "Auto-install failed", t)
                        } finally {
                            try {
                                // Unregistering in finally makes the receiver one-shot for its
                                // download, whether or not the install succeeded.
                                context?.unregisterReceiver(this)
                            } catch (_: Throwable) {}
                        }
                    }
                }
            }
            // Registered on the application context, so it outlives the activity in front.
            // RECEIVER_EXPORTED lets the DownloadManager, which runs in another process, deliver the
            // completion broadcast.
            ContextCompat.registerReceiver(reactContext.applicationContext, onCompleteReceiver!!, filter, ContextCompat.RECEIVER_EXPORTED)

            // JS numbers are doubles and the bridge has no Long type, so the id is resolved as a
            // Double.
            promise.resolve(downloadId.toDouble())

        } catch (t: Throwable) {
            Log.e("AppUpdateModule", "Failed to start download", t)
            promise.reject("ERR_DOWNLOAD", t.message)
        }
    }

    private fun installApk(file: File) {
        val activity = reactContext.currentActivity ?: reactContext.applicationContext
        // Verification runs before any URI is built, so a mismatching APK never reaches the
        // installer. Callers turn the thrown SecurityException into a promise rejection or a log
        // entry.
        if (!isSignedLikeThisApp(activity, file)) {
            throw SecurityException("Downloaded APK does not match this app's package and signing certificate")
        }
        // The authority must match a FileProvider declared in the manifest, and the file's
        // directory must be in that provider's paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        val authority = activity.packageName + ".fileprovider"
        val uri = FileProvider.getUriForFile(activity, authority, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is required because the context may be the application context rather than
            // an activity. The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }

    /**
     * Returns true only when the archive parses, carries this app's package name, and its signers
     * match the installed app's certificates. A parse failure or missing signature data yields
     * false.
     */
    private fun isSignedLikeThisApp(context: Context, file: File): Boolean {
        val pm = context.packageManager
        val ownName = context.packageName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, every content signer of the APK must be a certificate the installed
            // package holds, checked as raw X.509 bytes from Signature.toByteArray.
            val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != ownName) return false
            val signers = archive.signingInfo?.apkContentsSigners
            // An empty signer list would make all() return true, so it is rejected explicitly.
            if (signers.isNullOrEmpty()) return false
            return signers.all {
                pm.hasSigningCertificate(ownName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
        }
        // Before API 28, the archive's signature set must equal the installed app's signature set
        // exactly, ignoring order.
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != ownName) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(ownName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive.signatures
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures
        if (archiveSigs.isNullOrEmpty() || installedSigs.isNullOrEmpty()) return false
        return archiveSigs.toSet() == installedSigs.toSet()
    }

    private fun sendEvent(eventName: String, params: WritableMap?) {
        try {
            // Failures, such as no JS instance being ready yet, are swallowed so an emit problem
            // never surfaces as an install failure in the receiver's log.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, params)
        } catch (_: Throwable) {}
    }
}
