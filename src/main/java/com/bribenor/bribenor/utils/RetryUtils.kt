/*
 * Wraps Fuel requests in a blocking retry loop. responseBytesWithRetry runs the request
 * synchronously up to maxRetries + 1 times and retries only when the status is 500, waiting
 * retryDelayMs between attempts and logging each one in detail. responseStringWithRetry hands off
 * to it and decodes a successful body as UTF-8. Both the synchronous response() call and the
 * runBlocking wait hold the calling thread for the whole sequence, which with the defaults is up
 * to 11 requests plus 5000 ms of waiting.
 */
package com.bribenor.bribenor.utils

import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Utility extensions for adding retry logic to Fuel HTTP requests.
 *
 * This provides automatic retry with configurable attempt counts and delays.
 * Retries are triggered only on HTTP 500 (Internal Server Error); any other
 * failure is returned immediately.
 *
 * Usage:
 * ```
 * // Get response with string result and default retry behavior:
 * val (_, _, result) = url.httpPost()
 *     .jsonBody(json)
 *     .responseStringWithRetry()
 * ```
 */
object RetryUtils {
    private const val TAG = "RetryUtils"
    /**
     * Counts retries after the first attempt, so the default allows 11 requests in total.
     */
    private const val DEFAULT_MAX_RETRIES = 10
    /**
     * With the defaults, at most ten waits of 500 ms add 5 seconds of blocking, because no wait
     * follows the last attempt.
     */
    private const val DEFAULT_RETRY_DELAY_MS = 500L

    /**
     * One instance is shared by every call. It only timestamps the per-attempt log line and uses
     * the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /**
     * Executes the request with automatic retry logic.
     * Returns response as byte array.
     *
     * @param maxRetries Maximum number of retry attempts (default: 10)
     * @param retryDelayMs Delay between retries in milliseconds (default: 500)
     * @return Triple(Request, Response, Result<ByteArray, FuelError>)
     */
    fun Request.responseBytesWithRetry(
        maxRetries: Int = DEFAULT_MAX_RETRIES,
        retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS
    ): Triple<Request, Response, Result<ByteArray, FuelError>> {
        // Start time for the total duration that is logged on success or after all attempts fail.
        val startTime = System.currentTimeMillis()

        Log.d(TAG, "═══════════════════════════════════════════════════════════")
        Log.d(TAG, "[RETRY-DEBUG] Starting request")
        Log.d(TAG, "URL: $url")
        Log.d(TAG, "Method: $method")
        Log.d(TAG, "Headers: ${this.headers}")
        Log.d(TAG, "Max retries: $maxRetries, Retry delay: ${retryDelayMs}ms")
        Log.d(TAG, "═══════════════════════════════════════════════════════════")

        // attempt runs from 0 to maxRetries, so a maxRetries of 0 gives a single try. A negative
        // value skips the loop entirely and reaches the exhausted return with fallback values.
        var attempt = 0
        // These are kept across iterations so that, once attempts run out, the caller receives the
        // final attempt's request and response rather than this.
        var lastRequest: Request? = null
        var lastResponse: Response? = null
        var lastError: FuelError? = null

        while (attempt <= maxRetries) {
            val attemptStartTime = System.currentTimeMillis()
            Log.d(TAG, "─────────────────────────────────────────────────────────")
            Log.d(TAG, "[RETRY-DEBUG] Attempt ${attempt + 1}/${maxRetries + 1}")
            Log.d(TAG, "Time: ${dateFormat.format(Date())}")

            // Fuel's synchronous call, run again on the same Request in each iteration.
            val (req, res, result) = response()
            lastRequest = req
            lastResponse = res

            val duration = System.currentTimeMillis() - attemptStartTime
            Log.d(TAG, "Response received in ${duration}ms")
            Log.d(TAG, "Status Code: ${res.statusCode}")
            Log.d(TAG, "Status Message: ${res.responseMessage}")
            Log.d(TAG, "Response Headers: ${res.headers}")

            when (result) {
                is Result.Success -> {
                    // Check for 500 Internal Server Error
                    if (res.statusCode == 500) {
                        Log.e(TAG, "❌ 500 Internal Server Error detected")
                        Log.e(TAG, "Response body (first 1000 chars): ${String(result.value, Charsets.UTF_8).take(1000)}")

                        // A 500 that arrives as a Success is turned into a new FuelError. If every
                        // attempt ends this way, the caller still gets a Failure.
                        lastError = FuelError.wrap(Exception("Server error: ${res.statusCode}"))

                        if (attempt < maxRetries) {
                            Log.w(TAG, "Will retry in ${retryDelayMs}ms... (${maxRetries - attempt} retries remaining)")
                        }
                    } else {
                        // Success!
                        val totalDuration = System.currentTimeMillis() - startTime
                        Log.d(TAG, "✅ SUCCESS: Request completed after ${attempt + 1} attempts")
                        Log.d(TAG, "Total duration: ${totalDuration}ms")
                        Log.d(TAG, "Response size: ${result.value.size} bytes")
                        Log.d(TAG, "═══════════════════════════════════════════════════════════")
                        // Any status other than 500 in the Success branch ends the loop and
                        // returns the same bytes in a new Success.
                        return Triple(req, res, Result.Success(result.value))
                    }
                }
                is Result.Failure -> {
                    // Stored before the status check, so a 500 failure on the last attempt becomes
                    // the error returned after the loop.
                    lastError = result.error
                    Log.e(TAG, "❌ Request failed with error")
                    Log.e(TAG, "Error type: ${result.error.exception::class.java.simpleName}")
                    Log.e(TAG, "Error message: ${result.error.message}")
                    Log.e(TAG, "Error cause: ${result.error.exception.cause?.message}")
                    result.error.exception.printStackTrace()

                    if (result.error.response != null) {
                        Log.e(TAG, "Error response status: ${result.error.response?.statusCode}")
                        Log.e(TAG, "Error response headers: ${result.error.response?.headers}")
                        try {
                            // A missing data array decodes to an empty string. Any decoding
                            // exception is only logged, so it cannot stop the retry decision.
                            val errorBody = String(result.error.response?.data ?: byteArrayOf(), Charsets.UTF_8)
                            Log.e(TAG, "Error response body (first 1000 chars): ${errorBody.take(1000)}")
                        } catch (e: Exception) {
                            Log.e(TAG, "Could not read error response body: ${e.message}")
                        }
                    }

                    // Only retry on 500 errors, not on other errors
                    if (result.error.response?.statusCode == 500) {
                        if (attempt < maxRetries) {
                            Log.w(TAG, "Will retry in ${retryDelayMs}ms... (${maxRetries - attempt} retries remaining)")
                        }
                    } else {
                        // Not a 500 error, return immediately without retry
                        Log.d(TAG, "Not a 500 error (${result.error.response?.statusCode}), returning error immediately")
                        Log.d(TAG, "═══════════════════════════════════════════════════════════")
                        // A failure whose status is anything other than 500, or is absent, returns
                        // the failed attempt's triple at once without waiting.
                        return Triple(req, res, Result.Failure(result.error))
                    }
                }
            }

            if (attempt < maxRetries) {
                // runBlocking blocks the current thread for the delay rather than suspending a
                // coroutine. The wait is skipped after the final attempt.
                runBlocking { delay(retryDelayMs) }
            }
            attempt++
        }

        // All retries exhausted
        val totalDuration = System.currentTimeMillis() - startTime
        // Reached only when every attempt ended with a 500. The fallbacks in the return apply only
        // when the loop never ran.
        Log.e(TAG, "═══════════════════════════════════════════════════════════")
        Log.e(TAG, "❌ FAILED: All ${maxRetries + 1} attempts exhausted")
        Log.e(TAG, "Total duration: ${totalDuration}ms")
        Log.e(TAG, "Final error: ${lastError?.message}")
        Log.e(TAG, "═══════════════════════════════════════════════════════════")

        // Return the last error
        return Triple(
            lastRequest ?: this,
            lastResponse ?: Response.error(this.url),
            Result.Failure(lastError ?: FuelError.wrap(Exception("Unknown error")))
        )
    }

    /**
     * Executes the request with automatic retry logic.
     * Returns response as String.
     *
     * @param maxRetries Maximum number of retry attempts (default: 10)
     * @param retryDelayMs Delay between retries in milliseconds (default: 500)
     * @return Triple(Request, Response, Result<String, FuelError>)
     */
    fun Request.responseStringWithRetry(
        maxRetries: Int = DEFAULT_MAX_RETRIES,
        retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS
    ): Triple<Request, Response, Result<String, FuelError>> {
        // All retrying happens in the byte variant, and this function only converts its outcome.
        val (request, response, result) = responseBytesWithRetry(maxRetries, retryDelayMs)

        return when (result) {
            is Result.Success -> {
                // The body is decoded as UTF-8 whatever charset the response headers declare.
                Triple(request, response, Result.Success(String(result.value, Charsets.UTF_8)))
            }
            is Result.Failure -> {
                // The error is wrapped again because Result<ByteArray, FuelError> and
                // Result<String, FuelError> are different types.
                Triple(request, response, Result.Failure(result.error))
            }
        }
    }
}
