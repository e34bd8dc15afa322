// Stand-in for androidx.media3.session (MediaSession, MediaSessionService, SessionToken,
// MediaController), which no registry here serves. Joined as on a device: a controller built for a
// token that names a MediaSessionService drives the very player that the service's session holds.
// The service is created once, as the system does on binding, and kept while the app runs.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.WeakHashMap
import java.util.concurrent.Future

class MediaSession private constructor(val player: Player) {
    class ControllerInfo internal constructor()

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }

    /** No system session exists here, so there is nothing more to free. */
    fun release() = Unit
}

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running.values.remove(this)
        super.onDestroy()
    }

    private fun start(context: Context) {
        attachBaseContext(context)
        onCreate()
    }

    companion object {
        /** The running service of each app; this app has one. */
        private val running = WeakHashMap<Context, MediaSessionService>()

        internal fun bind(context: Context, service: ComponentName): MediaSessionService {
            val app = context.applicationContext
            return running.getOrPut(app) {
                (Class.forName(service.className).getDeclaredConstructor().newInstance() as MediaSessionService)
                    .also { it.start(app) }
            }
        }
    }
}

class SessionToken(@Suppress("UNUSED_PARAMETER") context: Context, internal val component: ComponentName)

class MediaController private constructor(private val player: Player) : Player by player {
    private val listeners = mutableListOf<Player.Listener>()

    override fun addListener(listener: Player.Listener) {
        listeners += listener
        player.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners -= listener
        player.removeListener(listener)
    }

    /** Lets go of the session: the player plays on in the service. */
    override fun release() {
        listeners.forEach(player::removeListener)
        listeners.clear()
    }

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val session = MediaSessionService.bind(context, token.component).onGetSession(MediaSession.ControllerInfo())
                ?: return Futures.immediateFailedFuture(IllegalStateException("The service has no session"))
            return Futures.immediateFuture(MediaController(session.player))
        }
    }

    companion object {
        fun releaseFuture(controllerFuture: Future<out MediaController>) {
            runCatching { controllerFuture.get() }.getOrNull()?.release()
        }
    }
}
