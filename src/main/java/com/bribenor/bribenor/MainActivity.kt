/*
 * Hosts one WebView that shows pages from a local HTTPS server on port 8080, and lets those pages
 * send videos to a Google Cast device. On create, the activity first asks SourceManager whether an
 * update exists. It configures and loads the WebView only when no update is reported or the check
 * throws; otherwise it shows UpdateDialogFragment. The WebView client keeps local-server links
 * inside the view and accepts certificate errors only for local-server hosts, while the chrome
 * client swaps the WebView for a fullscreen video view in the same parent. The back callback, the
 * page's castVideo calls and the Cast session listener all share this activity's fields for
 * fullscreen state, back-press timing and the current cast session.
 */
package com.bribenor.bribenor

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.SessionManagerListener
import java.net.URLEncoder
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Non-null exactly while a fullscreen video view is shown; onShowCustomView, onHideCustomView,
     * the back callback and onPause all branch on it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Saved when fullscreen starts and written back to requestedOrientation when it ends, so
     * rotation returns to whatever was requested before.
     */
    private var originalOrientation: Int = 0
    private var fullscreenContainer: FrameLayout? = null
    /**
     * The WebView's own layout parent, captured in onCreate; the fullscreen view is added to and
     * removed from it, so it must be set before any video goes fullscreen.
     */
    private var originalParent: ViewGroup? = null
    /**
     * Time in milliseconds of the last back press on the main page that showed the exit prompt;
     * the next press exits only if it comes within backPressExitTime of this.
     */
    private var backPressedTime: Long = 0
    private val backPressExitTime: Long = 2000 // 2 seconds to exit on double back press

    // Chromecast support
    private lateinit var castContext: CastContext
    private lateinit var mediaRouteButton: MediaRouteButton
    /**
     * Kept current by the session listener; castVideoInternal casts only when it is non-null.
     */
    private var castSession: CastSession? = null
    /**
     * Stored so onDestroy can unregister the same listener object that initializeCast added.
     */
    private var sessionManagerListener: SessionManagerListener<CastSession>? = null

    private fun isOnMainPage(): Boolean {
        val currentUrl = webView.url
        Log.d("MainActivity", "Current URL: $currentUrl")

        // With nothing loaded yet the URL is null, and that is treated as the main page, so back
        // then goes to the exit prompt.
        if (currentUrl == null) return true

        val mainPageUrls = arrayOf(
            "https://localhost:8080",
            "https://localhost:8080/",
            "https://localhost:8080/index.html",
            "https://127.0.0.1:8080",
            "https://127.0.0.1:8080/",
            "https://127.0.0.1:8080/index.html"
        )

        // && binds tighter than ||, so each prefix test is paired only with its own suffix check.
        return mainPageUrls.any { currentUrl == it } ||
               currentUrl.startsWith("https://localhost:8080") && (
                   currentUrl.substringAfter("https://localhost:8080").let {
                       it == "" || it == "/" || it == "/index.html"
                   }
               ) ||
               currentUrl.startsWith("https://127.0.0.1:8080") && (
                   currentUrl.substringAfter("https://127.0.0.1:8080").let {
                       it == "" || it == "/" || it == "/index.html"
                   }
               )
    }

    private fun isLocalServerUri(uri: Uri): Boolean {
        val host = uri.host ?: return false
        val candidates = mutableListOf(
            Uri.parse("https://localhost:8080"),
            Uri.parse("https://127.0.0.1:8080")
        )
        // If the application cannot give its server URL, the error is logged and only the two
        // fixed local addresses are compared.
        try {
            candidates.add(Uri.parse((application as MainApplication).getServerUrl()))
        } catch (e: Exception) {
            Log.e("MainActivity", "Could not read server URL: ${e.message}")
        }
        return candidates.any { candidate ->
            candidate.host.equals(host, ignoreCase = true) && candidate.port == uri.port
        }
    }

    /**
     * Sets WebView options, the JavaScript bridge and both clients; loadWebView calls it before
     * each load of the local address.
     */
    private fun configureWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Add JavaScript interface for Chromecast
        webView.addJavascriptInterface(this, "Android")


        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                Log.d("MainActivity", "Loading URL in WebView: $url")

                // Local-server URLs are loaded explicitly and true is returned so the WebView does
                // not load them a second time; any other URL returns false and the WebView loads
                // it itself.
                return if (url?.startsWith("https://localhost:8080") == true ||
                    url?.startsWith("https://127.0.0.1:8080") == true) {
                    view?.loadUrl(url)
                    true
                } else {
                    false // Let the WebView handle other URLs
                }
            }

            // Older-API overload of the same hook, with the same prefix rule.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d("MainActivity", "Loading URL in WebView (legacy): $url")

                return if (url?.startsWith("https://localhost:8080") == true ||
                    url?.startsWith("https://127.0.0.1:8080") == true) {
                    view?.loadUrl(url)
                    true
                } else {
                    false // Let the WebView handle other URLs
                }
            }

            // Chooses per error whether to continue past a certificate problem: proceed only when
            // the failing URL's host and port match a local server candidate, otherwise cancel the
            // load.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.d("MainActivity", "SSL Error received: ${error?.toString()}")

                // A null error gives an empty URL, which is then parsed and checked like any
                // other.
                val url = error?.url ?: ""
                Log.d("MainActivity", "SSL Error URL: $url")

                // Only the app's own embedded server uses a self-signed certificate
                val uri = Uri.parse(url)
                val isExternalUrl = !isLocalServerUri(uri)

                if (isExternalUrl) {
                    Log.e("MainActivity", "SSL Error for external URL, cancelling: $url")
                    handler?.cancel()
                } else {
                    Log.d("MainActivity", "Accepting self-signed certificate for the local server address")
                    handler?.proceed()
                }
            }

            // Resource and HTTP error hooks only log and then defer to the default handling.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.e("MainActivity", "WebView error: ${error?.description}, URL: ${request?.url}")
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                Log.e("MainActivity", "HTTP error: ${errorResponse?.statusCode}, URL: ${request?.url}")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d("MainActivity", "Page started loading: $url")
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("MainActivity", "Page finished loading: $url")
                // Reads back history from the activity's webView field rather than the view
                // argument; both are the same WebView here.
                Log.d("MainActivity", "Can go back: ${webView.canGoBack()}")
                super.onPageFinished(view, url)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Enters fullscreen video: record the view and callback, save orientation, hide system
            // bars, force sensor landscape, keep the screen on, then hide the WebView and add the
            // video view.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // If a custom view is already showing, hide it instead
                if (customView != null) {
                    onHideCustomView()
                    return
                }

                // Set first so the back callback and onPause already see fullscreen state.
                customView = view
                customViewCallback = callback

                // Store the original orientation
                originalOrientation = requestedOrientation

                // Set fullscreen
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

                // Set landscape orientation
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

                // Keep the screen on
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // Hide the WebView and show the custom view
                webView.visibility = View.GONE
                // The video view fills the WebView's parent while the WebView is GONE, so it takes
                // over the WebView's space without moving the WebView.
                originalParent?.addView(customView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))

                Log.d("MainActivity", "Entered fullscreen mode")
            }

            // Undoes onShowCustomView: restore system bars, orientation and screen timeout, remove
            // the video view, show the WebView, notify the callback, then clear both fields.
            override fun onHideCustomView() {
                // Does nothing when no video is fullscreen, so the back callback and the toggle in
                // onShowCustomView can call it freely.
                if (customView == null) return

                Log.d("MainActivity", "Exiting fullscreen mode")

                // Show the system UI again
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

                // Restore the original orientation
                requestedOrientation = originalOrientation

                // Allow the screen to turn off
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // Remove the custom view and show the WebView
                originalParent?.removeView(customView)
                webView.visibility = View.VISIBLE

                // Call the callback
                customViewCallback?.onCustomViewHidden()

                // Cleared last so a later onShowCustomView is treated as a fresh entry rather than
                // a toggle.
                customView = null
                customViewCallback = null
            }
        }

        // Enable remote debugging
        WebView.setWebContentsDebuggingEnabled(true)
    }

    /**
     * Order matters: the layout must exist before webView and originalParent are read.
     * checkForUpdates runs asynchronously, so the back callback and Cast setup are in place before
     * any page loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Let the content fit inside the system windows
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        fullscreenContainer = FrameLayout(this)
        // Throws if the WebView's parent is not a ViewGroup, so the layout must give it one.
        originalParent = webView.parent as ViewGroup

        // Check for updates and setup WebView
        checkForUpdates()

        // Back button behavior
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Priority: leave fullscreen first, then use the double-press exit on the main page,
            // then go back in history, and finish only when there is no history.
            override fun handleOnBackPressed() {
                Log.d("MainActivity", "Back pressed - Fullscreen: ${customView != null}")

                // Check if we're in fullscreen mode first
                if (customView != null) {
                    Log.d("MainActivity", "Exiting fullscreen mode")
                    // customView is set only by the chrome client installed in configureWebView,
                    // so that client is present whenever this branch runs.
                    webView.webChromeClient?.onHideCustomView()
                    return
                }

                // Check if we're on the main page
                val onMainPage = isOnMainPage()
                val canGoBack = webView.canGoBack()

                Log.d("MainActivity", "On main page: $onMainPage, Can go back: $canGoBack")

                if (onMainPage) {
                    val currentTime = System.currentTimeMillis()
                    // For example, a press at 10000 ms stores 10000 and shows the prompt; a press
                    // at 11500 ms (1500 less than 2000) finishes; a press at 12500 ms would
                    // instead store 12500 and show the prompt again.
                    if (currentTime - backPressedTime < backPressExitTime) {
                        Log.d("MainActivity", "Double back press on main page - exiting app")
                        finish()
                    } else {
                        backPressedTime = currentTime
                        Toast.makeText(this@MainActivity, "Çıkmak için tekrar geri tuşuna basın", Toast.LENGTH_SHORT).show()
                        Log.d("MainActivity", "First back press on main page - showing exit prompt")
                    }
                } else {
                    // Off the main page with no history, the activity finishes at once, without
                    // the exit prompt.
                    if (canGoBack) {
                        Log.d("MainActivity", "Not on main page - going back in WebView")
                        webView.goBack()
                    } else {
                        Log.d("MainActivity", "Not on main page but no history - exiting app")
                        finish()
                    }
                }
            }
        })

        // Chromecast initialization
        initializeCast()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Outside fullscreen the keep-screen-on flag is dropped. It is added again only by
     * onShowCustomView, so a fullscreen video keeps the screen on through pause.
     */
    override fun onPause() {
        super.onPause()
        // Keep the screen on if we're in fullscreen mode
        if (customView == null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // sessionManagerListener is assigned only after castContext was set and the listener was
        // added, so a non-null value means castContext is initialized here.
        sessionManagerListener?.let { castContext.sessionManager.removeSessionManagerListener(it, CastSession::class.java) }
    }

    /**
     * Shows a simple dialog with one OK button; castVideo calls it from the UI thread via
     * runOnUiThread.
     */
    private fun showMessage(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Message")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Runs in lifecycleScope, so it is cancelled with the activity. The WebView is loaded only
     * when no update is reported or the check throws; if an update dialog is shown, this method
     * does not load the page.
     */
    private fun checkForUpdates() {
        lifecycleScope.launch {
            try {
                val currentVersion = packageManager.getPackageInfo(
                    packageName, 0
                ).versionName ?: "1.0.0"

                Log.d("MainActivity", "Current version: $currentVersion")
                Log.d("MainActivity", "Checking for updates...")

                // The result is a pair of an update flag and release notes; a true flag with null
                // notes is handled as no update.
                val (isUpdateAvailable, releaseNotes) = SourceManager.checkSourcesAndVersion(
                    currentVersion
                )

                if (isUpdateAvailable && releaseNotes != null) {
                    Log.d("MainActivity", "Update available: $releaseNotes")
                    val dialog = UpdateDialogFragment.newInstance(releaseNotes)
                    dialog.show(supportFragmentManager, "update_dialog")
                } else {
                    Log.d("MainActivity", "No update available")
                    loadWebView()
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error checking for updates: ${e.message}")
                loadWebView()
            }
        }
    }

    /**
     * The WebView always loads the fixed localhost address; the application's server URL is only
     * logged here, and is used elsewhere for casting.
     */
    private fun loadWebView() {
        configureWebView(webView)
        val application = application as MainApplication
        val serverUrl = application.getServerUrl()
        // Use localhost for the WebView
        Log.d("MainActivity", "Loading WebView with local URL: https://localhost:8080")
        Log.d("MainActivity", "Network URL for PC access: $serverUrl")
        webView.loadUrl("https://localhost:8080")
    }

    /**
     * Any failure is caught and logged, which can leave castContext uninitialized; castVideo
     * checks for that before using it.
     */
    private fun initializeCast() {
        try {
            castContext = CastContext.getSharedInstance(this)
            mediaRouteButton = findViewById(R.id.media_route_button)
            CastButtonFactory.setUpMediaRouteButton(applicationContext, mediaRouteButton)

            // Set up session manager listener
            val sessionManagerListener = object : SessionManagerListener<CastSession> {
                override fun onSessionStarted(session: CastSession, sessionId: String) {
                    Log.d("MainActivity", "Cast session started")
                    castSession = session
                    // The route button is made visible once a session has started.
                    mediaRouteButton.visibility = View.VISIBLE
                }

                override fun onSessionEnded(session: CastSession, error: Int) {
                    Log.d("MainActivity", "Cast session ended")
                    // Clearing the session makes later cast requests report that no session is
                    // active.
                    castSession = null
                }

                override fun onSessionEnding(session: CastSession) {
                    Log.d("MainActivity", "Cast session ending")
                }

                override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
                    Log.d("MainActivity", "Cast session resumed")
                    // A resumed session is stored again so casting works without a fresh start.
                    castSession = session
                }

                override fun onSessionSuspended(session: CastSession, reason: Int) {
                    Log.d("MainActivity", "Cast session suspended")
                }

                override fun onSessionStarting(session: CastSession) {
                    Log.d("MainActivity", "Cast session starting")
                }

                override fun onSessionResuming(session: CastSession, sessionId: String) {
                    Log.d("MainActivity", "Cast session resuming")
                }

                override fun onSessionStartFailed(session: CastSession, error: Int) {
                    Log.e("MainActivity", "Cast session start failed: $error")
                }

                override fun onSessionResumeFailed(session: CastSession, error: Int) {
                    Log.e("MainActivity", "Cast session resume failed: $error")
                }
            }

            // The listener is added before it is stored in the field, so onDestroy only removes a
            // listener that was actually registered.
            castContext.sessionManager.addSessionManagerListener(
                sessionManagerListener,
                CastSession::class.java
            )
            this.sessionManagerListener = sessionManagerListener
            // A session that started before this activity gets no onSessionStarted here
            castSession = castContext.sessionManager.currentCastSession

            Log.d("MainActivity", "Cast framework initialized successfully")
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to initialize Cast framework: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Called by page JavaScript on a WebView thread, so all work, including dialogs and views, is
     * posted to the UI thread. Only the CONNECTED cast state goes on to casting.
     */
    @JavascriptInterface
    fun castVideo(videoUrl: String, title: String) {
        Log.d("MainActivity", "Cast video requested: $videoUrl, $title")
        runOnUiThread {
            // Check if Cast framework is available and properly configured
            if (!::castContext.isInitialized) {
                showMessage("Cast framework not initialized. Please restart the app.")
                return@runOnUiThread
            }

            // The when yields true only for CONNECTED; every other state either shows guidance and
            // yields false or, for unlisted states, yields false silently.
            if (!castContext.let {
                when (it.castState) {
                    CastState.NO_DEVICES_AVAILABLE -> {
                        showMessage("No Chromecast devices found. Make sure your device is on the same WiFi network as your TV.")
                        false
                    }
                    CastState.NOT_CONNECTED -> {
                        // Show cast button to let user select device
                        mediaRouteButton.performClick()
                        showMessage("Please connect to a Chromecast device first by clicking the cast button in the top-right corner.")
                        false
                    }
                    CastState.CONNECTING -> {
                        showMessage("Connecting to Chromecast... Please wait.")
                        false
                    }
                    CastState.CONNECTED -> true
                    else -> false
                }
            }) {
                return@runOnUiThread
            }

            castVideoInternal(videoUrl, title)
        }
    }

    private fun castVideoInternal(videoUrl: String, title: String) {
        // Copied to a local so the null check can smart-cast it.
        val session = castSession
        if (session != null) {
            try {
                Log.d("MainActivity", "Casting video: $videoUrl")

                // Get the server URL from the application
                val application = application as MainApplication
                val phoneServerUrl = application.getServerUrl()

                // For Chromecast, we need to use the phone's actual IP address
                val castUrl = if (videoUrl.contains("/stream?url=")) {
                    // Already a stream URL, just replace localhost with the server URL
                    videoUrl.replace("https://localhost:8080", phoneServerUrl)
                } else {
                    // Create stream URL for the video
                    val encodedVideoUrl = URLEncoder.encode(videoUrl, "UTF-8")
                    "$phoneServerUrl/stream?url=$encodedVideoUrl"
                }

                Log.d("MainActivity", "Cast URL for Chromecast: $castUrl")
                Log.d("MainActivity", "Phone server URL: $phoneServerUrl")

                // Create media metadata
                val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
                    putString(MediaMetadata.KEY_TITLE, title)
                    putString(MediaMetadata.KEY_SUBTITLE, "Bribenor")
                }

                // Create media info
                val mediaInfo = MediaInfo.Builder(castUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("application/vnd.apple.mpegurl") // For .m3u8 files
                    .setMetadata(metadata)
                    .build()

                // Start casting
                val remoteMediaClient = session.remoteMediaClient
                if (remoteMediaClient != null) {
                    // Loads with autoplay on, starting at position 0, and reports the outcome to
                    // the user when the result callback fires.
                    remoteMediaClient.load(mediaInfo, true, 0).setResultCallback { result ->
                        if (result.status.isSuccess) {
                            Log.d("MainActivity", "Cast successful")
                            showMessage("✅ Video is now casting to your TV!")
                        } else {
                            Log.e("MainActivity", "Cast failed: ${result.status}")
                            showMessage("❌ Cast failed. Please check your network connection.")
                        }
                    }
                } else {
                    showMessage("No active cast session. Please connect to a Chromecast device first.")
                }

            } catch (e: Exception) {
                Log.e("MainActivity", "Cast error: ${e.message}")
                showMessage("❌ Cast error: ${e.message}")
            }
        } else {
            showMessage("No active cast session. Please connect to a Chromecast device first.")
        }
    }
}
