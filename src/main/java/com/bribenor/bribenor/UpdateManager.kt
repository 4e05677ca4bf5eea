package com.bribenor.bribenor

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.bribenor.bribenor.utils.RetryUtils.responseBytesWithRetry
import com.github.kittinunf.fuel.Fuel
import java.io.File
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the mandatory update from the active source's API host and hands it to the package
 * installer.
 */
class UpdateManager(private val context: Context) {

    /** Returns true once the installer is started, false on any failure. */
    suspend fun downloadUpdate(version: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val host = URL(SourceManager.getActiveSource()).host
            val url = "https://api.$host/version/download?version=${URLEncoder.encode(version, "UTF-8")}"
            Log.d("UpdateManager", "Downloading update: $url")
            val (_, _, result) = Fuel.get(url).responseBytesWithRetry()
            val apk = File(context.cacheDir, "updates").apply { mkdirs() }.resolve("update-$version.apk")
            apk.writeBytes(result.get())

            // The folder is the cache-path that res/xml/file_paths.xml shares
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            withContext(Dispatchers.Main) { context.startActivity(intent) }
            Log.d("UpdateManager", "Installer started for ${apk.name}")
            true
        } catch (e: Exception) {
            Log.e("UpdateManager", "Update download failed: ${e.message}")
            false
        }
    }
}
