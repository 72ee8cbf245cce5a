/*
 * The parts of React Native, the DownloadManager and the package manager that can't run whole
 * under Robolectric, played for the tests and the start example. The app's own code runs whole.
 */
package com.alratro.demo

import android.app.Activity
import android.app.ApplicationPackageManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.mockingDetails
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

import java.io.File
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.util.jar.JarFile

/** React Native's context, whose RCTDeviceEventEmitter records the events that the modules emit. */
class JsContext(context: Context) : BridgeReactContext(context) {
    val events = mutableListOf<Pair<String, Any?>>()

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) { events += eventName to data }
        })
}

/** A Promise as JS would hold it; [settled] tells what the module settled it with. */
fun jsPromise(): Promise = mock(Promise::class.java)

/** The method ("resolve" or "reject") and the arguments that the module settled the promise with. */
fun Promise.settled(): List<Any?> =
    mockingDetails(this).invocations.single().let { listOf(it.method.name) + it.arguments }

/** Arguments.createMap answers React Native's pure-Java map, on this thread, until it is closed. */
fun javaOnlyMaps(): MockedStatic<Arguments> = mockStatic(Arguments::class.java).also {
    it.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
}

/** The activity in front; as on a device, the receivers still registered on it end with it. */
class HostActivity : Activity() {
    private val receivers = mutableSetOf<BroadcastReceiver>()

    override fun registerReceiver(
        receiver: BroadcastReceiver?, filter: IntentFilter, permission: String?, scheduler: Handler?, flags: Int,
    ): Intent? = super.registerReceiver(receiver, filter, permission, scheduler, flags).also { receivers += receiver!! }

    override fun unregisterReceiver(receiver: BroadcastReceiver) =
        super.unregisterReceiver(receiver).also { receivers -= receiver }

    override fun onDestroy() {
        receivers.toList().forEach { unregisterReceiver(it) }
        super.onDestroy()
    }
}

/**
 * Does what the system's DownloadManager does with the queued request [id]: fetches its URL into
 * its destination (a failed fetch leaves no file) and broadcasts ACTION_DOWNLOAD_COMPLETE.
 */
fun completeDownload(context: Context, id: Long) {
    val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id))
    val target = File(request.destination.path!!)
    try {
        URL(request.uri.toString()).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
    } catch (e: IOException) {
        target.delete()
    }
    context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The package manager's APK checks: an archive's signers are read from the file itself, and the
 * installed app's certificates are the signatures that its PackageInfo is given.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ApkPackageManager : ShadowApplicationPackageManager() {

    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        // Robolectric keeps what it parsed under the path, so a fresh copy is parsed.
        val copy = File.createTempFile("archive", ".apk").apply { deleteOnExit() }
        val info = super.getPackageArchiveInfo(File(archiveFilePath).copyTo(copy, true).path, 0) ?: return null
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
            val signers = JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.flatMap { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.certificates?.toList() ?: emptyList()
                }.distinct()
            }
            info.signingInfo = SigningInfo().also {
                Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.map { cert -> Signature(cert.encoded) }.toTypedArray())
            }
        }
        return info
    }

    @Implementation
    @Suppress("DEPRECATION")
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getInternalMutablePackageInfo(packageName).signatures.orEmpty().any { it.toByteArray().contentEquals(certificate) }
}

/**
 * APKs made with the JDK's keytool and jarsigner from the app's own aapt output (target/app.ap_):
 * signed with key "app" or "other", and one of another package.
 */
object Apks {
    private val dir = File("target/test-apks").apply { deleteRecursively(); mkdirs() }
    private val keystore = File(dir, "keys.p12")

    private fun run(vararg command: String) =
        check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

    init {
        for (alias in listOf("app", "other")) {
            run("keytool", "-genkeypair", "-keystore", keystore.path, "-storepass", "secret", "-alias", alias,
                "-keyalg", "RSA", "-dname", "CN=$alias", "-validity", "30")
        }
        run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--rename-manifest-package", "com.example.other", "-F", "$dir/other-package.ap_")
    }

    /** The X.509 certificate of [alias]'s key. */
    fun certificate(alias: String = "app"): ByteArray =
        KeyStore.getInstance("PKCS12").apply { load(keystore.inputStream(), "secret".toCharArray()) }
            .getCertificate(alias).encoded

    /** The app's APK ([otherPackage]: of com.example.other) signed with [alias]'s key, signed once a run. */
    fun signed(alias: String, otherPackage: Boolean = false): File {
        val out = File(dir, "$alias-${if (otherPackage) "other-package" else "app"}.apk")
        if (!out.isFile) run("jarsigner", "-keystore", keystore.path, "-storepass", "secret", "-signedjar", out.path,
            if (otherPackage) "$dir/other-package.ap_" else "target/app.ap_", alias)
        return out
    }

    /** Gives the installed app the certificate of [alias]'s key. */
    @Suppress("DEPRECATION")
    fun installAppSignedWith(context: Context, alias: String = "app") {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(certificate(alias)))
    }
}
