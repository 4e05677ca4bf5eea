package com.bribenor.bribenor

import android.app.Activity
import android.os.Looper
import mediasource.MediaSourceServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README), not a test: runs the app on Robolectric, its host, against the
 * media-source stand-in until interrupted. Robolectric creates MainApplication from the manifest,
 * and the manifest's launcher activity is started as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        MediaSourceServer(System.getenv("MEDIA_SOURCE_VERSION") ?: "1.0.0").start()
        val application = RuntimeEnvironment.getApplication()
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(activityClass, launch).setup()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
