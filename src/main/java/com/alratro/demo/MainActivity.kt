/*
 * The React Native activity: it shows the JS app's main component. Notification taps open it.
 */
package com.alratro.demo

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    /**
     * Name under which the JS app registers its root component.
     */
    override fun getMainComponentName(): String = "demo"
}
