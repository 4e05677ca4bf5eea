package com.bribenor.bribenor

import android.os.Looper
import android.webkit.WebView
import mediasource.MediaSourceServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The media-source stand-in for one test, stopped after it. */
class MediaSourceRule : ExternalResource() {
    private var server: MediaSourceServer? = null

    fun start(version: String) {
        stop()
        server = MediaSourceServer(version).start()
    }

    fun stop() {
        server?.stop()
        server = null
    }

    override fun after() = stop()
}

/** Runs the main looper until [condition] holds, while the app's IO work goes on in other threads. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Condition not met in 20 s" }
        Thread.sleep(20)
    }
}

fun loadedUrl(activity: MainActivity): String? =
    shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl

/** Starts MainActivity as Android would and waits for its version check: a loaded WebView or the update dialog. */
fun startMainActivity(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { loadedUrl(activity) != null || activity.supportFragmentManager.findFragmentByTag("update_dialog") != null }
    return activity
}
