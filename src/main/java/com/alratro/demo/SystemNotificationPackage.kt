/*
 * Gives React Native native modules that all share one application context, but adds no native
 * views, so JavaScript gets callable modules and no new UI components.
 */
package com.alratro.demo

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * System Notification Package
 *
 * 注册 SystemNotificationModule 和 AppUpdateModule 到 React Native
 */
class SystemNotificationPackage : ReactPackage {

    /**
     * Each call builds new module instances, and each one keeps the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            SystemNotificationModule(reactContext),
            AppUpdateModule(reactContext)
        )
    }

    /**
     * The empty list registers no view components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList()
    }
}
