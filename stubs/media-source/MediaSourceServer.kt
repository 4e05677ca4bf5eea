/*
 * Stand-in for the media source server (media-source.example and its API host
 * api.media-source.example), which can't be had here. HTTPS on 127.0.0.1:443 with its own
 * self-signed certificate (media-source.p12); the JVM's hosts file (hosts) points both hosts at it
 * and its trust store (truststore.p12) holds its certificate and the app's. Tests and the start
 * launch it in-process:
 * - GET /version/check answers {"version": "<the version it was started with>"};
 * - GET /version/download?version=V answers the file www/apk/V.apk;
 * - any other GET answers the file at that path under www/ (index.html for a folder); 404 when a
 *   file is missing.
 */
package mediasource

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class MediaSourceServer(private val version: String) {
    private val folder = File("stubs/media-source")
    private val www = File(folder, "www")
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    private val executor = Executors.newCachedThreadPool()

    fun start(): MediaSourceServer {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(folder, "media-source.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagerFactory.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = executor
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = when (path) {
            "/version/check" -> """{"version": "$version"}""".toByteArray()
            "/version/download" -> file("apk/" + exchange.requestURI.query.orEmpty().substringAfter("version=") + ".apk")
            else -> file(if (path.endsWith("/")) path + "index.html" else path)
        }
        val type = when {
            path == "/version/check" -> "application/json"
            path.endsWith(".html") || path.endsWith("/") -> "text/html; charset=utf-8"
            path.endsWith(".m3u8") -> "application/vnd.apple.mpegurl"
            path.endsWith(".ts") -> "video/mp2t"
            else -> "application/octet-stream"
        }
        exchange.responseHeaders.add("Content-Type", type)
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun file(path: String): ByteArray? =
        File(www, path).takeIf { it.isFile && it.canonicalPath.startsWith(www.canonicalPath) }?.readBytes()
}
