/*
 * Stand-in for the Cast SDK's media framework (play-services-cast-framework), which no registry
 * here serves: only the members the app calls. The stand-in TV's RemoteMediaClient fetches the
 * media URL it is given (the JVM's trust store holds the app's self-signed certificate) and reports
 * success only when it answers 200, through the served play-services Status and PendingResult.
 */
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.PendingResults
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NotificationOptions private constructor(val targetActivityClassName: String?) {
    class Builder {
        private var targetActivityClassName: String? = null

        fun setTargetActivityClassName(className: String) = apply { targetActivityClassName = className }
        fun build() = NotificationOptions(targetActivityClassName)
    }
}

class CastMediaOptions private constructor(
    val notificationOptions: NotificationOptions?,
    val expandedControllerActivityClassName: String?
) {
    class Builder {
        private var notificationOptions: NotificationOptions? = null
        private var expandedControllerActivityClassName: String? = null

        fun setNotificationOptions(options: NotificationOptions) = apply { notificationOptions = options }
        fun setExpandedControllerActivityClassName(className: String) =
            apply { expandedControllerActivityClassName = className }
        fun build() = CastMediaOptions(notificationOptions, expandedControllerActivityClassName)
    }
}

class RemoteMediaClient internal constructor() {
    interface MediaChannelResult : Result

    /** What the TV plays: the last media that loaded. */
    var mediaInfo: MediaInfo? = null
        private set

    fun load(mediaInfo: MediaInfo, autoplay: Boolean, playPosition: Long): PendingResult<MediaChannelResult> {
        val code = try {
            val connection = URL(mediaInfo.contentId).openConnection() as HttpURLConnection
            try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            -1
        }
        val status = if (code == HttpURLConnection.HTTP_OK) {
            this.mediaInfo = mediaInfo
            Status.RESULT_SUCCESS
        } else {
            Status(CommonStatusCodes.NETWORK_ERROR, "Media answered $code")
        }
        return PendingResults.immediatePendingResult<MediaChannelResult>(object : MediaChannelResult {
            override fun getStatus() = status
        })
    }
}
