/*
 * Stand-in for the Cast SDK's media description (play-services-cast), which no registry here
 * serves: only the members the app calls, keeping what it is given for the stand-in TV.
 */
package com.google.android.gms.cast

class MediaMetadata(val mediaType: Int) {
    private val values = mutableMapOf<String, String>()

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key]

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val KEY_TITLE = "title"
        const val KEY_SUBTITLE = "subtitle"
    }
}

class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?
) {
    class Builder(private val contentId: String) {
        private var streamType = 0
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null

        fun setStreamType(streamType: Int) = apply { this.streamType = streamType }
        fun setContentType(contentType: String) = apply { this.contentType = contentType }
        fun setMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }
        fun build() = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
    }
}
