/*
 * Tests the mandatory update flow against versions reported by the media server. A version of
 * 1.0.0 lets the web app load, while 2.0.0 or 3.0.0 shows a non-cancelable dialog tagged
 * update_dialog instead. Clicking its button puts the dialog in a busy state while UpdateManager
 * downloads. Success starts an ACTION_VIEW installer intent for the APK written under the cache
 * folder; failure restores the button and shows an error. Each scenario restarts the server with a
 * new version through MediaSourceRule and then starts a new activity.
 */
package com.bribenor.bribenor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val mediaSource = MediaSourceRule()

    /**
     * Null when the activity loaded the web app instead of showing the dialog.
     */
    private fun updateDialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag("update_dialog") as DialogFragment?

    @Test
    fun `a newer version shows the mandatory update dialog instead of the web app`() {
        // Unreachable: SourceManager's retries run out and the web app loads
        assertEquals("https://localhost:8080", loadedUrl(startMainActivity()))

        // A reported version of 1.0.0 counts as current: the web app loads and no dialog appears.
        mediaSource.start("1.0.0")
        val current = startMainActivity()
        assertEquals("https://localhost:8080", loadedUrl(current))
        assertNull(updateDialog(current))

        // A higher version blocks the web app: no URL is loaded, and the dialog cannot be
        // dismissed and names the new version.
        mediaSource.start("2.0.0")
        val outdated = startMainActivity()
        assertNull(loadedUrl(outdated))
        val dialog = updateDialog(outdated)!!
        assertFalse(dialog.isCancelable)
        val message = dialog.requireDialog().findViewById<TextView>(R.id.tvUpdateMessage).text.toString()
        assertTrue(message, message.startsWith("Yeni sürüm 2.0.0 mevcut"))
    }

    @Test
    fun `the update button downloads the APK and starts the installer, or restores itself on failure`() {
        mediaSource.start("2.0.0")
        val activity = startMainActivity()
        val dialog = updateDialog(activity)!!.requireDialog()
        val button = dialog.findViewById<Button>(R.id.btnUpdate)
        // The dialog's busy state is set synchronously on click, before any download result
        // arrives.
        button.performClick()
        assertFalse(button.isEnabled)
        assertEquals("İndiriliyor...", button.text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<ProgressBar>(R.id.progressBar).visibility)

        // UpdateManager starts the installer on the main dispatcher after the download, so the
        // looper runs until the intent is recorded.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // A content URI, as FileProvider.getUriForFile gives for the cached file, with read
        // permission granted to the installer.
        assertEquals("content", installer.data!!.scheme)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file is updates/update-<version>.apk under cacheDir and must hold exactly the
        // bytes the server served for 2.0.0.
        assertArrayEquals(
            File("stubs/media-source/www/apk/2.0.0.apk").readBytes(),
            File(activity.cacheDir, "updates/update-2.0.0.apk").readBytes()
        )

        // The stand-in has no APK for 3.0.0
        mediaSource.start("3.0.0")
        val failing = startMainActivity()
        val failingDialog = updateDialog(failing)!!.requireDialog()
        val retry = failingDialog.findViewById<Button>(R.id.btnUpdate)
        retry.performClick()
        // On failure downloadUpdate catches the error and returns false; the dialog then
        // re-enables the button, which is the signal waited for.
        waitUntil { retry.isEnabled }
        assertEquals("Güncelle", retry.text.toString())
        assertEquals(View.GONE, failingDialog.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertEquals(
            "Güncelleme başarısız oldu. Lütfen tekrar deneyin.",
            failingDialog.findViewById<TextView>(R.id.tvUpdateMessage).text.toString()
        )
        // Failure must not start any activity.
        assertNull(shadowOf(failing).peekNextStartedActivity())

        // The dialog goes while a download runs: its views are left as they were
        retry.performClick()
        // Dismisses the dialog while the second download on this activity is still running.
        updateDialog(failing)!!.dismissNow()
        // Two failure logs: one from the first click on this dialog, one from the click just made.
        waitUntil { ShadowLog.getLogsForTag("UpdateManager").count { it.msg.startsWith("Update download failed") } == 2 }
        // Gives any main-thread work posted after the failure time to arrive, then runs it, so the
        // assertion sees its effect.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(retry.isEnabled)
    }
}
