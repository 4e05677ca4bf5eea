/*
 * Tests MainActivity's WebView wiring: which URL it loads, which certificate errors it accepts,
 * how Back moves through page history and then exits, and how fullscreen video changes orientation
 * and screen-on state. Each test starts the media server at 1.0.0 before the activity, so the
 * version check lets the web app load. SSL decisions are tested by calling the WebViewClient
 * directly with a handler that records its answer; fullscreen goes through the WebChromeClient's
 * onShowCustomView and is undone by Back.
 */
package com.bribenor.bribenor

import android.content.pm.ActivityInfo
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val mediaSource = MediaSourceRule()

    /**
     * Started fresh for each test in startApp.
     */
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun startApp() {
        // The server must be running before the activity starts, or the version check takes the
        // unreachable path.
        mediaSource.start("1.0.0")
        activity = startMainActivity()
        webView = activity.findViewById(R.id.webview)
    }

    /**
     * Hands the WebViewClient an untrusted-certificate error for url and returns which handler
     * method it called, or "none" if it called neither.
     */
    private fun sslErrorAnswer(url: String): String {
        var answer = "none"
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        // Every case uses this same localhost certificate, so the answers below depend on the URL
        // alone.
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate("localhost", "localhost", "", ""), url)
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, error)
        return answer
    }

    @Test
    fun `loads the local server, trusts only its certificate, and Back navigates then exits`() {
        assertEquals("https://localhost:8080", shadowOf(webView).lastLoadedUrl)

        assertEquals("proceed", sslErrorAnswer("https://localhost:8080/app.js"))
        assertEquals("proceed", sslErrorAnswer("https://127.0.0.1:8080/"))
        assertEquals("cancel", sslErrorAnswer("https://media-source.example/"))
        assertEquals("cancel", sslErrorAnswer("https://localhost:8443/"))

        // The page navigates to /watch/1: the shadow keeps history only through pushEntryToHistory
        shadowOf(webView).pushEntryToHistory("https://localhost:8080")
        // Two entries give the WebView something to go back to.
        shadowOf(webView).pushEntryToHistory("https://localhost:8080/watch/1")
        webView.loadUrl("https://localhost:8080/watch/1")
        // With history present, Back must call goBack once and leave the activity running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // At the root page Back asks for a second press, shown as a toast, and only the second
        // press finishes the activity.
        webView.loadUrl("https://localhost:8080/")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Çıkmak için tekrar geri tuşuna basın", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `fullscreen video turns to landscape and keeps the screen on until Back`() {
        val video = View(activity)
        var hidden = false
        // The lambda is the custom view callback; hidden records that the activity asked the page
        // to leave fullscreen.
        shadowOf(webView).webChromeClient.onShowCustomView(video) { hidden = true }

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Kotlin's infix and binds tighter than !=, so this tests the masked flag bit.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.GONE, webView.visibility)
        // The video view is placed in the WebView's own parent while the WebView is hidden.
        assertSame(webView.parent, video.parent)

        // Back in fullscreen leaves fullscreen instead of navigating or finishing: the callback
        // fires, the video view is removed, orientation and the screen-on flag are restored.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        assertNull(video.parent)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        assertFalse(activity.isFinishing)
    }
}
