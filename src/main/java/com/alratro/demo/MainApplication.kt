/*
 * The application: it hands React Native its packages, this app's SystemNotificationPackage among
 * them, and starts background polling at launch as BootReceiver does after a reboot.
 */
package com.alratro.demo

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), SystemNotificationPackage())
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.scheduleJob(this)
        NotificationHelper.startPollerService(this)
    }
}
