// Stand-in for androidx.media3 common (MediaItem, MediaMetadata, C, Player, PlaybackException),
// which no registry here serves: only the members that the app calls. No decoding, no sound.
package androidx.media3.common

object C {
    const val WAKE_MODE_NETWORK = 2
    const val TIME_UNSET = Long.MIN_VALUE + 1
}

class MediaMetadata private constructor(
    val title: CharSequence?,
    val artist: CharSequence?,
    val albumTitle: CharSequence?
) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var albumTitle: CharSequence? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun setAlbumTitle(albumTitle: CharSequence?) = apply { this.albumTitle = albumTitle }
        fun build() = MediaMetadata(title, artist, albumTitle)
    }
}

/**
 * Media3 holds the URI as a Uri inside localConfiguration; this stub keeps a plain String that is
 * internal to its module.
 */
class MediaItem private constructor(
    val mediaId: String,
    /** Where the player reads the media from. */
    internal val uri: String?,
    val mediaMetadata: MediaMetadata
) {
    class Builder {
        private var mediaId = ""
        private var uri: String? = null
        private var mediaMetadata = MediaMetadata.Builder().build()

        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: String?) = apply { this.uri = uri }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { this.mediaMetadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri, mediaMetadata)
    }
}

/**
 * Unlike Media3's, this exception takes no error code and has none to read.
 */
class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    var repeatMode: Int
    var shuffleModeEnabled: Boolean
    val isPlaying: Boolean
    val mediaItemCount: Int
    val currentMediaItemIndex: Int
    val currentMediaItem: MediaItem?
    /** [C.TIME_UNSET] until the player has read the length from the media. */
    val duration: Long
    val currentPosition: Long

    fun getMediaItemAt(index: Int): MediaItem
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItems(mediaItems: List<MediaItem>)
    fun clearMediaItems()
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun seekToNextMediaItem()
    fun seekToPreviousMediaItem()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ALL = 2
        const val MEDIA_ITEM_TRANSITION_REASON_SEEK = 2
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
    }
}
