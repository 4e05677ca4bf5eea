/*
 * Tests casting through the object the page reaches as Android, and the Cast setup the manifest
 * names. The first test drives castVideo against the MediaSourceRule server: with no device it
 * expects the no-TV message, then SessionManager.connectDevice starts a session, and the MediaInfo
 * left on that session's RemoteMediaClient is checked field by field. The second test reads the
 * CastOptions that CastContext builds from the manifest's provider and starts
 * ExpandedControlsActivity. Messages are read from the latest AlertDialog, and waitUntil keeps the
 * main looper running while casting finishes.
 */
package com.bribenor.bribenor

import android.webkit.WebView
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CastTest {
    @get:Rule
    val mediaSource = MediaSourceRule()

    /** The object the page reaches as Android.castVideo */
    private fun page(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("Android") as MainActivity

    /**
     * Null while no dialog has been shown or the dialog has no message.
     */
    private fun latestMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun `castVideo asks for a TV, then loads the video on it through the phone's stream proxy`() {
        mediaSource.start("1.0.0")
        val activity = startMainActivity()
        val page = page(activity)
        val video = "https://media-source.example/video/playlist.m3u8"

        // Before connectDevice the shown SessionManager reports NO_DEVICES_AVAILABLE, and the
        // message is read at once, with no waitUntil.
        page.castVideo(video, "Title")
        assertEquals(
            "No Chromecast devices found. Make sure your device is on the same WiFi network as your TV.",
            latestMessage()
        )

        val sessionManager = CastContext.getSharedInstance(activity).sessionManager
        // connectDevice sets currentCastSession and calls every registered listener synchronously,
        // so the next castVideo finds a session.
        sessionManager.connectDevice()
        page.castVideo(video, "Title")
        // The success message only comes after work the test has to wait for, so the looper is run
        // until it shows.
        waitUntil { latestMessage() == "✅ Video is now casting to your TV!" }
        val media = sessionManager.currentCastSession!!.remoteMediaClient!!.mediaInfo!!
        assertEquals("https://localhost:8080/stream?url=" + URLEncoder.encode(video, "UTF-8"), media.contentId)
        assertEquals("Title", media.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals("Bribenor", media.metadata!!.getString(MediaMetadata.KEY_SUBTITLE))
        assertEquals("application/vnd.apple.mpegurl", media.contentType)
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.streamType)

        // A playlist URL that is expected to fail, so the session must report the failure message.
        page.castVideo("https://media-source.example/video/missing.m3u8", "Missing")
        waitUntil { latestMessage() == "❌ Cast failed. Please check your network connection." }

        // A screen that starts while the session already runs casts on that session
        page(startMainActivity()).castVideo(video, "Title")
        waitUntil { latestMessage() == "✅ Video is now casting to your TV!" }
    }

    @Test
    fun `cast options come from the provider that the manifest names, and the expanded controls open`() {
        // getSharedInstance reads the OPTIONS_PROVIDER_CLASS_NAME meta-data from the manifest and
        // builds the options from that provider.
        val options = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).castOptions
        assertEquals("CC1AD845", options.receiverApplicationId)
        assertEquals(ExpandedControlsActivity::class.java.name, options.castMediaOptions!!.expandedControllerActivityClassName)
        assertEquals(MainActivity::class.java.name, options.castMediaOptions!!.notificationOptions!!.targetActivityClassName)

        val controls = Robolectric.buildActivity(ExpandedControlsActivity::class.java).setup().get()
        // setup runs the activity through create, start and resume; it must not close itself
        // there.
        assertFalse(controls.isFinishing)
    }
}
