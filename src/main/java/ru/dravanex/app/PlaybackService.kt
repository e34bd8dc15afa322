/*
 * Hosts one ExoPlayer inside a Media3 session service so playback continues outside the
 * activities. Every connecting controller receives the same session, which is created in onCreate
 * and released together with its player in onDestroy.
 */
package ru.dravanex.app

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Network wake mode keeps the device and Wi-Fi awake while streaming. The queue repeats
        // endlessly in shuffled order, and playback pauses when audio becomes noisy, for example
        // when headphones are unplugged.
        val player = ExoPlayer.Builder(this)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .apply {
                repeatMode = Player.REPEAT_MODE_ALL
                shuffleModeEnabled = true
                setHandleAudioBecomingNoisy(true)
            }
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // Releasing the session does not release its player, so both are released here.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
