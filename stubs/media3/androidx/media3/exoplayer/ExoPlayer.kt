// Stand-in for androidx.media3.exoplayer.ExoPlayer, which no registry here serves: a player that
// keeps a queue, a current index, play and pause, repeat and shuffle flags, and a position that
// runs with the clock while it plays. It reads each item's length from the header of the WAV file
// at the item's URI; no decoding, no sound.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.DataInputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface ExoPlayer : Player {
    /** Nothing to do here: no device sends the becoming-noisy broadcast. */
    fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = Unit

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        /** No wake lock is held here. */
        fun setWakeMode(wakeMode: Int) = this

        fun build(): ExoPlayer = QueuePlayer()
    }
}

private class QueuePlayer : ExoPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private val items = mutableListOf<MediaItem>()
    private var state = Player.STATE_IDLE
    private var playWhenReady = false
    private var basePosition = 0L
    private var startedAt = 0L

    override var repeatMode = Player.REPEAT_MODE_OFF
    override var shuffleModeEnabled = false
    override var currentMediaItemIndex = 0
        private set
    override var duration = C.TIME_UNSET
        private set
    override val isPlaying get() = playWhenReady && state == Player.STATE_READY
    override val mediaItemCount get() = items.size
    override val currentMediaItem get() = items.getOrNull(currentMediaItemIndex)
    override val currentPosition: Long
        get() {
            val position = if (isPlaying) basePosition + SystemClock.elapsedRealtime() - startedAt else basePosition
            // Media3's player moves on to the next item or to STATE_ENDED when an item runs out;
            // this stub only holds the position at the duration, and isPlaying stays true.
            return if (duration > 0) position.coerceAtMost(duration) else position
        }

    override fun getMediaItemAt(index: Int) = items[index]
    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun setMediaItems(mediaItems: List<MediaItem>) {
        items.clear()
        items += mediaItems
        moveTo(0, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
    }

    override fun clearMediaItems() = setMediaItems(emptyList())
    /**
     * Media3 passes through STATE_BUFFERING before STATE_READY; this stub jumps straight to READY,
     * or to ENDED for an empty list.
     */
    override fun prepare() = update { setState(if (items.isEmpty()) Player.STATE_ENDED else Player.STATE_READY) }
    override fun play() = update { playWhenReady = true }
    override fun pause() = update { playWhenReady = false }
    override fun stop() = update { setState(Player.STATE_IDLE) }
    override fun seekTo(positionMs: Long) = update { basePosition = positionMs }

    /**
     * Unlike Media3, the shuffle flag is kept but never consulted here: next and previous follow
     * list order.
     */
    override fun seekToNextMediaItem() {
        val next = currentMediaItemIndex + 1
        if (next < items.size) moveTo(next, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
        else if (repeatMode == Player.REPEAT_MODE_ALL && items.isNotEmpty()) moveTo(0, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
    }

    override fun seekToPreviousMediaItem() {
        val previous = currentMediaItemIndex - 1
        if (previous >= 0) moveTo(previous, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
        else if (repeatMode == Player.REPEAT_MODE_ALL && items.isNotEmpty()) moveTo(items.size - 1, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
    }

    override fun release() {
        stop()
        listeners.clear()
        handler.removeCallbacksAndMessages(null)
    }

    private fun moveTo(index: Int, reason: Int) {
        update {
            currentMediaItemIndex = index
            basePosition = 0
            duration = C.TIME_UNSET
            if (state != Player.STATE_IDLE) setState(if (items.isEmpty()) Player.STATE_ENDED else Player.STATE_READY)
        }
        listeners.toList().forEach { it.onMediaItemTransition(currentMediaItem, reason) }
    }

    /** Freezes the position, applies the change, then tells the listeners whether playing changed. */
    private fun update(change: () -> Unit) {
        val wasPlaying = isPlaying
        basePosition = currentPosition
        startedAt = SystemClock.elapsedRealtime()
        change()
        if (isPlaying != wasPlaying) listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
    }

    private fun setState(newState: Int) {
        state = newState
        if (newState == Player.STATE_READY && duration == C.TIME_UNSET) loadDuration()
        listeners.toList().forEach { it.onPlaybackStateChanged(newState) }
    }

    /** Reads the length of the current item off the main thread and reports it there. */
    private fun loadDuration() {
        val item = currentMediaItem ?: return
        Thread {
            val result = runCatching { wavDurationMs(item.uri ?: error("The item has no URI")) }
            handler.post {
                if (currentMediaItem !== item || state == Player.STATE_IDLE) return@post
                result.onSuccess {
                    duration = it
                    // Media3 reports a newly known duration through onTimelineChanged and calls
                    // onPlaybackStateChanged only when the state changes; this stub resends the
                    // unchanged state instead.
                    listeners.toList().forEach { listener -> listener.onPlaybackStateChanged(state) }
                }.onFailure {
                    stop()
                    listeners.toList().forEach { listener -> listener.onPlayerError(PlaybackException(it.message, it)) }
                }
            }
        }.start()
    }

    private fun wavDurationMs(uri: String): Long {
        val header = ByteArray(44)
        DataInputStream(URL(uri).openStream()).use { it.readFully(header) }
        check(String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "WAVE") { "Not a WAV file: $uri" }
        val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes of sound data over bytes a second.
        return wav.getInt(40) * 1000L / wav.getInt(28)
    }
}
