/*
 * Stand-in for the Cast SDK's framework (play-services-cast-framework), which no registry here
 * serves: only the members the app calls. A Chromecast is a device: the stand-in starts with no TV
 * (NO_DEVICES_AVAILABLE), and SessionManager.connectDevice() connects one, as a user picking a TV
 * would; the session listeners then hear of it.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.UUID

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class SessionProvider

class CastOptions private constructor(val receiverApplicationId: String?, val castMediaOptions: CastMediaOptions?) {
    class Builder {
        private var receiverApplicationId: String? = null
        private var castMediaOptions: CastMediaOptions? = null

        fun setReceiverApplicationId(applicationId: String) = apply { receiverApplicationId = applicationId }
        fun setCastMediaOptions(options: CastMediaOptions) = apply { castMediaOptions = options }
        fun build() = CastOptions(receiverApplicationId, castMediaOptions)
    }
}

object CastState {
    const val NO_DEVICES_AVAILABLE = 1
    const val NOT_CONNECTED = 2
    const val CONNECTING = 3
    const val CONNECTED = 4
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class CastSession internal constructor() {
    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient()
}

class SessionManager internal constructor() {
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    internal var castState = CastState.NO_DEVICES_AVAILABLE
    var currentCastSession: CastSession? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T> addSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        if (sessionClass == CastSession::class.java) listeners.add(listener as SessionManagerListener<CastSession>)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> removeSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        listeners.remove(listener as SessionManagerListener<CastSession>)
    }

    /** Stand-in only: a user picks a TV, and its session starts. */
    fun connectDevice() {
        val session = CastSession()
        castState = CastState.CONNECTING
        listeners.forEach { it.onSessionStarting(session) }
        currentCastSession = session
        castState = CastState.CONNECTED
        listeners.forEach { it.onSessionStarted(session, UUID.randomUUID().toString()) }
    }
}

class CastContext private constructor(private val application: Context, val castOptions: CastOptions) {
    val sessionManager = SessionManager()
    val castState: Int
        get() = sessionManager.castState

    companion object {
        private const val OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var shared: CastContext? = null

        /** One CastContext an application, with the options of the provider that its manifest names. */
        @JvmStatic
        fun getSharedInstance(context: Context): CastContext {
            val application = context.applicationContext
            shared?.takeIf { it.application === application }?.let { return it }
            val metaData = application.packageManager
                .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData
            val provider = Class.forName(metaData.getString(OPTIONS_PROVIDER_KEY)!!)
                .getDeclaredConstructor().newInstance() as OptionsProvider
            return CastContext(application, provider.getCastOptions(application)).also { shared = it }
        }
    }
}

object CastButtonFactory {
    /** The stand-in has no route chooser: the button stays as the layout shows it. */
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {}
}
