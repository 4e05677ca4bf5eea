/*
 * Tests the HTTPS CORS proxy that MainApplication starts on port 8080, talking to it over real
 * HttpsURLConnection requests. Requests to ordinary paths are forwarded to the active source;
 * /stream fetches the encoded URL and rewrites HLS playlists to point back at /stream. The OPTIONS
 * method, a missing url and an unreachable source are answered by the proxy itself. Every answer
 * is expected to carry Access-Control-Allow-Origin, because serve adds the CORS headers after
 * choosing the response.
 */
package com.bribenor.bribenor.proxy

import com.bribenor.bribenor.MainApplication
import com.bribenor.bribenor.MediaSourceRule
import android.net.wifi.WifiManager
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Runs against the server that MainApplication starts, as the WebView and a TV reach it. */
@RunWith(RobolectricTestRunner::class)
class CorsProxyServerTest {
    @get:Rule
    val mediaSource = MediaSourceRule()

    /**
     * The connection is only made when the response code or a header is first read.
     */
    private fun request(path: String, method: String = "GET") =
        (URL("https://localhost:8080$path").openConnection() as HttpsURLConnection).apply { requestMethod = method }

    /**
     * Encodes the same way as rewritePlaylist's streamUrl, so expected lines can be compared as
     * exact strings.
     */
    private fun streamPath(url: String) = "/stream?url=" + URLEncoder.encode(url, "UTF-8")

    @Test
    fun `the app's server forwards to the active source with CORS headers`() {
        // CorsProxyServer.getServerUrl falls back to localhost only when the Wi-Fi ipAddress is 0,
        // which holds until connection info with an address is set.
        mediaSource.start("1.0.0")
        val application = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals("https://localhost:8080", application.getServerUrl())
        // With a Wi-Fi address (a documentation address; nothing is sent to it) a TV gets that one
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.10"))
        shadowOf(application.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        assertEquals("https://192.0.2.10:8080", application.getServerUrl())

        // Forwarding appends the path and query to the active source, so this fetches the source's
        // root page with page=1.
        val response = request("/?page=1")
        assertEquals(200, response.responseCode)
        assertEquals("*", response.getHeaderField("Access-Control-Allow-Origin"))
        assertTrue(response.contentType.startsWith("text/html"))
        // Non-stream responses pass the upstream bytes through unchanged.
        assertEquals(File("stubs/media-source/www/index.html").readText(), response.inputStream.reader().readText())
    }

    @Test
    fun `stream rewrites an HLS playlist so that every part is fetched through the proxy`() {
        mediaSource.start("1.0.0")
        // The .m3u8 path makes fetch rewrite the body, while the upstream content type is kept.
        val response = request(streamPath("https://media-source.example/video/playlist.m3u8"))
        assertEquals(200, response.responseCode)
        assertEquals("*", response.getHeaderField("Access-Control-Allow-Origin"))
        assertEquals("application/vnd.apple.mpegurl", response.contentType)
        val playlist = response.inputStream.reader().readText().lines()
        // Tag lines keep their text, with only the URI attribute replaced; every entry becomes an
        // absolute URL resolved against the playlist URL before encoding.
        assertTrue(playlist.contains("#EXT-X-MAP:URI=\"${streamPath("https://media-source.example/video/init.ts")}\""))
        assertTrue(playlist.contains(streamPath("https://media-source.example/video/segment0.ts")))

        // A .ts segment with a video/mp2t type matches neither rewrite condition, so its bytes
        // arrive as served.
        val segment = request(streamPath("https://media-source.example/video/segment1.ts"))
        assertEquals("video/mp2t", segment.contentType)
        assertArrayEquals(File("stubs/media-source/www/video/segment1.ts").readBytes(), segment.inputStream.readBytes())
    }

    @Test
    fun `a missing url gives 400, a preflight is answered here, an unreachable source gives 502`() {
        // serveStream rejects both an absent and an empty url parameter with 400.
        assertEquals(400, request("/stream").responseCode)
        assertEquals(400, request("/stream?url=").responseCode)

        // OPTIONS is answered by the proxy with an empty 200 and is never forwarded.
        val preflight = request("/api/items", "OPTIONS")
        assertEquals(200, preflight.responseCode)
        assertEquals("*", preflight.getHeaderField("Access-Control-Allow-Origin"))
        assertTrue(preflight.getHeaderField("Access-Control-Allow-Methods").contains("POST"))

        // The media-source stand-in is not running
        val unreachable = request("/index.html")
        // No upstream status (0 or less) is turned into 502 by fetch, and the CORS headers are
        // still added.
        assertEquals(502, unreachable.responseCode)
        assertEquals("*", unreachable.getHeaderField("Access-Control-Allow-Origin"))
    }
}
