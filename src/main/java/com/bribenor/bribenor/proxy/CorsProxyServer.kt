package com.bribenor.bribenor.proxy

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.bribenor.bribenor.SourceManager
import com.bribenor.bribenor.utils.RetryUtils.responseBytesWithRetry
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method as FuelMethod
import com.github.kittinunf.fuel.core.Request
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLEncoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory

/**
 * HTTPS CORS proxy for the WebView, on all interfaces of the given port.
 *
 * - `/stream?url=<encoded URL>` fetches that URL; HLS playlists are rewritten so that every part
 *   is fetched through the proxy too (a TV that casts from the phone reaches the media this way).
 * - Everything else is forwarded to the active source of SourceManager.
 */
class CorsProxyServer(private val port: Int, private val context: Context) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "CorsProxyServer"
        private const val KEYSTORE_ASSET = "keystore.p12"
        private const val KEYSTORE_PASSWORD = "bribenor"

        // Host and hop-by-hop headers are not forwarded, nor the client address NanoHTTPD adds
        private val SKIPPED_HEADERS = setOf(
            "host", "connection", "keep-alive", "proxy-authenticate", "proxy-authorization", "te",
            "trailer", "transfer-encoding", "upgrade", "content-length", "remote-addr", "http-client-ip"
        )
        private val URI_ATTRIBUTE = Regex("URI=\"([^\"]+)\"")
    }

    init {
        // The app's own self-signed certificate, shipped in the assets
        val keyStore = KeyStore.getInstance("PKCS12")
        context.assets.open(KEYSTORE_ASSET).use { keyStore.load(it, KEYSTORE_PASSWORD.toCharArray()) }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD.toCharArray())
        makeSecure(makeSSLSocketFactory(keyStore, keyManagerFactory), null)
    }

    /** The address a TV on the same Wi-Fi reaches; localhost when the phone has no Wi-Fi address. */
    fun getServerUrl(): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wifiManager.connectionInfo.ipAddress
        if (ip == 0) return "https://localhost:$port"
        val address = (0..3).joinToString(".") { ((ip shr (it * 8)) and 0xff).toString() }
        return "https://$address:$port"
    }

    override fun serve(session: IHTTPSession): Response {
        Log.d(TAG, "${session.method} ${session.uri}")
        val response = when {
            session.method == Method.OPTIONS ->
                newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "")
            session.uri == "/stream" -> serveStream(session)
            else -> forward(session)
        }
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "*")
        return response
    }

    private fun forward(session: IHTTPSession): Response {
        val query = session.queryParameterString?.let { "?$it" } ?: ""
        val url = SourceManager.getActiveSource() + session.uri + query
        val request = Fuel.request(FuelMethod.valueOf(session.method.name), url)
            .header(session.headers.filterKeys { it.lowercase() !in SKIPPED_HEADERS })
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        if (length > 0) {
            val body = ByteArray(length)
            var read = 0
            while (read < length) {
                val n = session.inputStream.read(body, read, length - read)
                if (n < 0) break
                read += n
            }
            request.body(body.copyOf(read))
        }
        return fetch(request, url)
    }

    private fun serveStream(session: IHTTPSession): Response {
        val url = session.parameters["url"]?.firstOrNull()
        if (url.isNullOrEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing url parameter")
        }
        val request = Fuel.get(url)
        session.headers["range"]?.let { request.header("Range", it) }
        return fetch(request, url, rewritePlaylists = true)
    }

    /**
     * Runs the upstream request with RetryUtils and answers with its status, content type and body;
     * 502 when the upstream can't be reached.
     */
    private fun fetch(request: Request, url: String, rewritePlaylists: Boolean = false): Response {
        val (_, upstream, result) = request.responseBytesWithRetry()
        if (upstream.statusCode <= 0) {
            Log.e(TAG, "Upstream not reachable: $url")
            return newFixedLengthResponse(status(502, "Bad Gateway"), MIME_PLAINTEXT, "Bad Gateway")
        }
        val contentType = upstream.headers["Content-Type"].firstOrNull() ?: "application/octet-stream"
        var body = result.fold({ it }, { it.response.data })
        if (rewritePlaylists && (URI(url).path.orEmpty().endsWith(".m3u8") || contentType.contains("mpegurl", ignoreCase = true))) {
            body = rewritePlaylist(String(body, Charsets.UTF_8), url).toByteArray()
        }
        val status = status(upstream.statusCode, upstream.responseMessage)
        return newFixedLengthResponse(status, contentType, ByteArrayInputStream(body), body.size.toLong())
    }

    private fun status(code: Int, message: String) = object : Response.IStatus {
        override fun getRequestStatus() = code
        override fun getDescription() = "$code $message"
    }

    /** Points each URI line and URI="..." attribute of an HLS playlist at /stream, resolved against the playlist's URL. */
    private fun rewritePlaylist(playlist: String, playlistUrl: String): String {
        val base = URI(playlistUrl)
        fun streamUrl(uri: String) = "/stream?url=" + URLEncoder.encode(base.resolve(uri.trim()).toString(), "UTF-8")
        return playlist.lines().joinToString("\n") { line ->
            when {
                line.isBlank() -> line
                line.startsWith("#") -> URI_ATTRIBUTE.replace(line) { "URI=\"${streamUrl(it.groupValues[1])}\"" }
                else -> streamUrl(line)
            }
        }
    }
}
