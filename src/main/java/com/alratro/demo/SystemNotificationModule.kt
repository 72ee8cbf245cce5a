/*
 * Lets React Native JS hand the signed-in user's id to the native notification code, which sends
 * it as the x-user-id header of every poll.
 */
package com.alratro.demo

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SystemNotificationModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Name under which JS reaches this module through NativeModules.
     */
    override fun getName(): String {
        return "SystemNotificationModule"
    }

    @ReactMethod
    fun setUserId(userId: String?) {
        NotificationHelper.setUserId(reactContext, userId)
    }
}
