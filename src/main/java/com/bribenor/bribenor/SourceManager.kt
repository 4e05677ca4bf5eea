/*
 * Chooses a media source and reports whether a newer remote version than the caller's exists.
 * checkSourcesAndVersion runs fetchVersion for every source in parallel on the IO dispatcher and
 * keeps the answers that succeed. It picks the answer with the highest versionScore and stores
 * that source in activeSourceRef, which getActiveSource reads and resetActiveSource clears.
 * fetchVersion derives an API URL from the source and retries on HTTP 500 or exceptions.
 * isVersionNewer then compares the chosen remote version with the current one, part by part.
 */
package com.bribenor.bribenor

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SourceManager {
    /**
     * Attempts run from 0 to MAX_RETRIES inclusive, so one source gets up to 11 tries with ten 500
     * ms waits.
     */
    private const val MAX_RETRIES = 10
    private const val RETRY_DELAY_MS = 500L

    private val sources = listOf(
        "https://media-source.example"
    )

    /**
     * Shared across coroutines. Null means no source has been chosen yet, so getActiveSource falls
     * back to the first listed source.
     */
    private val activeSourceRef = AtomicReference<String?>(null)

    /** Returns the selected source, falling back to the first entry. */
    fun getActiveSource(): String {
        return activeSourceRef.get() ?: sources.first()
    }

    /** Fetches versions from all sources in parallel and selects the one with the highest version. */
    suspend fun checkSourcesAndVersion(currentVersion: String): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) {
            val deferreds = sources.map { source ->
                async { fetchVersion(source) }
            }
            // Sources that fail yield null and are dropped here.
            val infos = deferreds.awaitAll().filterNotNull()

            // If every source fails, the previously active source is left as it was.
            if (infos.isEmpty()) return@withContext Pair(false, null)

            // On a tie, the source listed earliest wins, because maxByOrNull keeps the first
            // maximal element.
            val best = infos.maxByOrNull { versionScore(it.second) } ?: infos.first()
            // This is set even when no update is reported, so later getActiveSource calls use the
            // best source that responded.
            activeSourceRef.set(best.first)

            if (isVersionNewer(currentVersion, best.second)) {
                Pair(true, best.second)
            } else {
                Pair(false, null)
            }
        }

    /** Returns Triple(source, remoteVersion, apiUrl) or null on failure (with retries). */
    private suspend fun fetchVersion(source: String): Triple<String, String, String>? {
        val apiUrl = try {
            val host = URL(source).host
            "https://api.$host/version/check"
        } catch (e: Exception) {
            Log.e("SourceManager", "Version check error", e)
            return null
        }

        for (attempt in 0..MAX_RETRIES) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(apiUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5_000
                conn.readTimeout = 5_000
                val code = conn.responseCode
                // Only 200 and 500 are told apart. Any other status returns null at once, with no
                // retry.
                when (code) {
                    HttpURLConnection.HTTP_OK -> {
                        val json = conn.inputStream.bufferedReader().use { it.readText() }
                        // The body must be a JSON object with a string "version" field. A parse
                        // error throws and is retried by the catch below.
                        val version = JSONObject(json.trim()).getString("version")
                        return Triple(source, version, apiUrl)
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        if (attempt < MAX_RETRIES) {
                            Log.w("SourceManager", "Version check failed with 500 error (attempt ${attempt + 1}/${MAX_RETRIES + 1}), retrying in ${RETRY_DELAY_MS}ms...")
                            Log.w("SourceManager", "URL: $apiUrl")
                            Log.w("SourceManager", "Response code: $code")
                            delay(RETRY_DELAY_MS)
                            // The finally block still disconnects this connection before the next
                            // attempt.
                            continue
                        }
                        Log.e("SourceManager", "Version check failed after ${MAX_RETRIES + 1} attempts")
                        Log.e("SourceManager", "URL: $apiUrl")
                        Log.e("SourceManager", "Final response code: $code")
                        return null
                    }
                    else -> return null
                }
            } catch (e: Exception) {
                // Timeouts, I/O errors and bad JSON are retried the same way as a 500 response.
                if (attempt < MAX_RETRIES) {
                    Log.w("SourceManager", "Version check failed (attempt ${attempt + 1}/${MAX_RETRIES + 1}), retrying in ${RETRY_DELAY_MS}ms...", e)
                    Log.w("SourceManager", "URL: $apiUrl")
                    Log.w("SourceManager", "Exception: ${e.message}")
                    delay(RETRY_DELAY_MS)
                } else {
                    Log.e("SourceManager", "Version check failed after ${MAX_RETRIES + 1} attempts", e)
                    Log.e("SourceManager", "URL: $apiUrl")
                    Log.e("SourceManager", "Final exception: ${e.message}")
                    return null
                }
            } finally {
                conn?.disconnect()
            }
        }
        return null
    }

    /** Score a version string for comparison: sum of part[i] * 1000^(2-i). */
    private fun versionScore(version: String): Int {
        // For example, "1.2.3" scores 1*1000000 + 2*1000 + 3 = 1002003. Non-numeric parts count as
        // 0. A fourth part gets weight 1000^-1, which toInt turns into 0.
        return version.split(".").mapIndexed { i, part ->
            (part.toIntOrNull() ?: 0) * 1000.0.pow(2 - i).toInt()
        }.sum()
    }

    /** Strict numeric version comparison: returns true if remote > current. */
    private fun isVersionNewer(current: String, remote: String): Boolean {
        // Missing or non-numeric parts count as 0. So "1.10" against "1.9" compares 10 with 9, and
        // "1.2" against "1.2.0" ends equal.
        val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }
        val remoteParts = remote.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen = maxOf(currentParts.size, remoteParts.size)
        for (i in 0 until maxLen) {
            val c = currentParts.getOrElse(i) { 0 }
            val r = remoteParts.getOrElse(i) { 0 }
            if (r > c) return true
            if (r < c) return false
        }
        // Equal versions are not treated as newer.
        return false
    }

    /**
     * After this call, getActiveSource returns the first listed source until a check with at least
     * one successful source sets it again.
     */
    fun resetActiveSource() {
        activeSourceRef.set(null)
    }
}
