/*
 * Tests the retry rule of RetryUtils' Fuel extensions against a local HttpServer whose answers are
 * scripted by a request counter. The first failingCalls requests get 500 and later ones succeed,
 * except /missing, which gets 404. The test checks how many requests each call made: 500 answers
 * are retried up to maxRetries times, and a 404 is returned at once. The counter is reset with
 * getAndSet(0) between cases.
 */
package com.bribenor.bribenor.utils

import com.bribenor.bribenor.utils.RetryUtils.responseBytesWithRetry
import com.bribenor.bribenor.utils.RetryUtils.responseStringWithRetry
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetryUtilsTest {
    /**
     * Atomic because the server's handler runs on its own thread while the test thread reads and
     * resets it.
     */
    private val calls = AtomicInteger()
    private var failingCalls = 0

    /** Answers 500 to the first failingCalls requests, then 404 for /missing and "ok" for the rest. */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // Every request is counted first, so the counter holds the total of the initial attempt
        // and its retries.
        createContext("/") { exchange ->
            val call = calls.incrementAndGet()
            val code = if (call <= failingCalls) 500 else if (exchange.requestURI.path == "/missing") 404 else 200
            exchange.sendResponseHeaders(code, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        start()
    }

    /**
     * Port 0 let the system pick a free port, so the URL reads the bound one.
     */
    private fun url(path: String) = "http://localhost:${server.address.port}$path"

    @After
    fun stop() = server.stop(0)

    @Test
    fun `a 500 is retried up to maxRetries times, any other failure returns at once`() {
        failingCalls = 2
        // With failingCalls 2, calls 1 and 2 get 500 and call 3 gets 200, so the result is ok
        // after 3 requests.
        val (_, _, retried) = Fuel.get(url("/")).responseStringWithRetry(maxRetries = 3, retryDelayMs = 1)
        assertEquals("ok", retried.get())
        assertEquals(3, calls.getAndSet(0))

        failingCalls = 100
        // Every answer is 500: one attempt plus 2 retries makes 3 requests, and the last 500 is
        // returned as a failure.
        val (_, exhausted, failed) = Fuel.get(url("/")).responseBytesWithRetry(maxRetries = 2, retryDelayMs = 1)
        assertTrue(failed is Result.Failure)
        assertEquals(500, exhausted.statusCode)
        assertEquals(3, calls.getAndSet(0))

        failingCalls = 0
        // A 404 is not retried, so exactly one request is made.
        val (_, missing, notFound) = Fuel.get(url("/missing")).responseBytesWithRetry(maxRetries = 3, retryDelayMs = 1)
        assertTrue(notFound is Result.Failure)
        assertEquals(404, missing.statusCode)
        assertEquals(1, calls.get())
    }
}
