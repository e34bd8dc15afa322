/*
 * Runs the main player screen. It binds the layout views, connects a Media3 MediaController to
 * PlaybackService, and lets the user pick a playlist by hand or through the time-of-day autopilot.
 * Picking a playlist goes from selectPlaylist to preparePlaylist, which fetches items through
 * MusicApi on a background thread and hands them to the controller on the UI thread. Before that
 * hand-off, dropStaleFetch discards results whose session token or playlist key no longer match.
 * The Player.Listener and a one-second ticker keep the title, queue and progress bar in step with
 * the controller, and a playlist requested by intent waits in pendingOpenPlaylist until a
 * controller exists.
 */
package ru.dravanex.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.net.URL
import java.util.Calendar
import java.util.concurrent.Executors
import kotlin.math.min
import kotlin.math.roundToInt

class MainActivity : Activity() {
    private lateinit var playerCard: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var serviceBadge: TextView
    private lateinit var trackTitle: TextView
    private lateinit var trackSubtitle: TextView
    private lateinit var queueContainer: LinearLayout
    private lateinit var premiumButton: Button
    private lateinit var playPauseButton: Button
    private lateinit var prevButton: Button
    private lateinit var nextButton: Button
    private lateinit var loginButton: Button
    private lateinit var logoutButton: Button
    private lateinit var progressBar: SeekBar
    private lateinit var currentTime: TextView
    private lateinit var durationTime: TextView
    private lateinit var coverImage: ImageView
    private lateinit var chipMain: TextView
    private lateinit var chipDisco: TextView
    private lateinit var chipPremium: TextView
    private lateinit var chipRussian: TextView
    private lateinit var morningButton: Button
    private lateinit var dayButton: Button
    private lateinit var eveningButton: Button
    private lateinit var autopilotButton: Button
    private lateinit var autopilotNote: TextView

    private lateinit var navCabinet: TextView
    private lateinit var navPlaylists: TextView
    private lateinit var navSubscription: TextView
    private lateinit var navDocuments: TextView
    /**
     * Holds the "open_playlist" extra until openRequestedPlaylist can act on it. It is cleared
     * only once a controller is connected, so a request that arrives earlier is kept rather than
     * lost. The values acted on are "premiumhouse", "discohouse" and "main"; any other value is
     * consumed with no effect.
     */
    private var pendingOpenPlaylist: String? = null

    /**
     * Non-null from the moment a connection is requested until onStop releases it.
     * connectController uses it as the guard against building a second controller.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Set only after the future resolves and cleared in onStop. Every UI path therefore checks it
     * for null and either shows a waiting message or does nothing while it is absent.
     */
    private var controller: MediaController? = null
    /**
     * True while a background fetch is running, and preparePlaylist returns at once while it is
     * set, so only one fetch runs at a time. It is reset by the success path, the failure path or
     * dropStaleFetch.
     */
    private var loadingPlaylist = false
    /**
     * Set while the thumb is being dragged, so updateProgressUi does not move the bar under the
     * user's finger.
     */
    private var userSeeking = false
    /**
     * Mirrors the persisted "autopilot_enabled" preference, which defaults to true. onCreate may
     * override it for one launch without saving.
     */
    private var autopilotEnabled = true
    /**
     * Takes one of premiumhouse, discohouse, morning, day or evening. It drives the chip,
     * time-button and theme styling and is compared with fetch results to spot stale ones.
     */
    private var currentPlaylistKey = "premiumhouse"
    private var currentPlaylistTitle = "Premium House"
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker, so cover downloads run one after another and their bitmaps are applied in
     * request order.
     */
    private val imageExecutor = Executors.newSingleThreadExecutor()

    /**
     * Refreshes progress and then re-posts itself one second later, so it runs every second from
     * onStart until onStop removes it. Posting it a second time would make it tick twice per
     * second.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            updateProgressUi()
            uiHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered on the controller in connectController and removed in onStop. Its callbacks
     * update views directly and rely on running on the main thread.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            updateTrackUi()
            updateProgressUi()
            renderQueue()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            updateTrackUi()
            renderQueue()
        }

        // When playback stops, only the badge changes; the status line keeps its last text.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playPauseButton.text = if (isPlaying) "Ⅱ" else "▶"
            if (isPlaying) {
                serviceBadge.text = "● PLAYING"
                statusText.text = "Фоновое воспроизведение активно"
            } else {
                serviceBadge.text = "● ONLINE"
            }
            updateTrackUi()
        }

        // The badge and status show an error, but the queue and track title are left as they were.
        override fun onPlayerError(error: PlaybackException) {
            statusText.text = "Не удалось продолжить воспроизведение. Проверьте интернет и попробуйте ещё раз."
            serviceBadge.text = "● ERROR"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Read before the autopilot flag is loaded, so a request can override that flag just
        // below.
        pendingOpenPlaylist = intent.getStringExtra("open_playlist")

        bindViews()
        autopilotEnabled = getSharedPreferences("dravanex_settings", MODE_PRIVATE)
            .getBoolean("autopilot_enabled", true)
        // A request overrides the saved autopilot flag for this launch only: "main" turns it on
        // and the two named playlists turn it off. The preference is written later, when
        // openRequestedPlaylist calls setAutopilotEnabled.
        when (pendingOpenPlaylist) {
            "main" -> autopilotEnabled = true
            "premiumhouse", "discohouse" -> autopilotEnabled = false
        }
        updateAutopilotUi()
        // With autopilot on and no request, the time-of-day playlist is only selected and styled
        // here, not loaded, so playback waits for the start button. Example: at 09:30 the hour 9
        // falls in 8..10, so the morning playlist is shown.
        if (autopilotEnabled && pendingOpenPlaylist == null) {
            val playlist = currentTimePlaylist()
            currentPlaylistKey = playlist.first
            currentPlaylistTitle = playlist.second
            loadCoverImage(playlist.third)
            updateActiveChip(playlist.first)
            updateTimeButtons(playlist.first)
            updatePlayerTheme(playlist.first)
            trackSubtitle.text = playlist.second
            premiumButton.text = "Запустить ${playlist.second}"
            statusText.text = "${playlist.second} выбран автоматически. Нажмите ▶"
        } else {
            // Otherwise the default key premiumhouse is styled, and a requested playlist replaces
            // it once the controller connects.
            updateActiveChip(currentPlaylistKey)
            updateTimeButtons(currentPlaylistKey)
            updatePlayerTheme(currentPlaylistKey)
            loadCoverImage("https://static.tildacdn.com/tild6539-3634-4863-a333-373361323532/pl4.webp")
        }
        wireEvents()
        // With no stored token, login opens on top of this screen, and this activity still goes on
        // to connect the controller in onStart.
        if (SessionStore.getToken(this).isBlank()) {
            serviceBadge.text = "● LOGIN"
            openLogin()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest request. If no controller is connected
        // yet, openRequestedPlaylist returns and the connection callback serves the request later.
        setIntent(intent)
        pendingOpenPlaylist = intent.getStringExtra("open_playlist")
        openRequestedPlaylist()
    }

    override fun onStart() {
        super.onStart()
        // Each start builds a fresh controller because onStop released the previous one.
        connectController()
        uiHandler.post(progressTicker)
    }

    override fun onStop() {
        // Stops the ticker and detaches the listener before releasing, so no further UI updates
        // come from this controller. Nulling controllerFuture lets connectController run again on
        // the next onStart.
        uiHandler.removeCallbacks(progressTicker)
        controller?.removeListener(playerListener)
        controller = null
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a cover download in progress and drops any queued ones.
        imageExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Must run before any other method touches the lateinit views, which is why onCreate calls it
     * right after setContentView. It also attaches the four navigation handlers.
     */
    private fun bindViews() {
        playerCard = findViewById(R.id.playerCard)
        statusText = findViewById(R.id.statusText)
        serviceBadge = findViewById(R.id.serviceBadge)
        trackTitle = findViewById(R.id.trackTitle)
        trackSubtitle = findViewById(R.id.trackSubtitle)
        queueContainer = findViewById(R.id.queueContainer)
        premiumButton = findViewById(R.id.premiumButton)
        playPauseButton = findViewById(R.id.playPauseButton)
        prevButton = findViewById(R.id.prevButton)
        nextButton = findViewById(R.id.nextButton)
        loginButton = findViewById(R.id.loginButton)
        logoutButton = findViewById(R.id.logoutButton)
        progressBar = findViewById(R.id.progressBar)
        currentTime = findViewById(R.id.currentTime)
        durationTime = findViewById(R.id.durationTime)
        coverImage = findViewById(R.id.coverImage)
        chipMain = findViewById(R.id.chipMain)
        chipDisco = findViewById(R.id.chipDisco)
        chipPremium = findViewById(R.id.chipPremium)
        chipRussian = findViewById(R.id.chipRussian)
        morningButton = findViewById(R.id.morningButton)
        dayButton = findViewById(R.id.dayButton)
        eveningButton = findViewById(R.id.eveningButton)
        autopilotButton = findViewById(R.id.autopilotButton)
        autopilotNote = findViewById(R.id.autopilotNote)

        navCabinet = findViewById(R.id.navCabinet)
        navPlaylists = findViewById(R.id.navPlaylists)
        navSubscription = findViewById(R.id.navSubscription)
        navDocuments = findViewById(R.id.navDocuments)
        navCabinet.setOnClickListener { AppNavigation.open(this, CabinetActivity::class.java) }
        navPlaylists.setOnClickListener { AppNavigation.open(this, PlaylistsActivity::class.java) }
        navSubscription.setOnClickListener { AppNavigation.open(this, SubscriptionActivity::class.java) }
        navDocuments.setOnClickListener { AppNavigation.open(this, DocumentsActivity::class.java) }

    }

    /**
     * Attaches every player-screen handler. Choosing a named playlist or a time slot turns
     * autopilot off and saves that. The main chip and the autopilot button turn it on and load
     * whatever currentTimePlaylist picks for the current hour.
     */
    private fun wireEvents() {
        // Turning autopilot off only changes the flag and styling; the current playlist keeps
        // playing.
        autopilotButton.setOnClickListener {
            if (autopilotEnabled) {
                setAutopilotEnabled(false)
            } else {
                setAutopilotEnabled(true)
                val playlist = currentTimePlaylist()
                selectPlaylist(playlist.first, playlist.second, playlist.third, autoPlay = true)
            }
        }

        // Uses the current key, so if its items are already loaded, preparePlaylist resumes them
        // instead of fetching again.
        premiumButton.setOnClickListener { preparePlaylist(currentPlaylistKey, currentPlaylistTitle, autoPlay = true) }
        chipPremium.setOnClickListener { setAutopilotEnabled(false); selectPlaylist("premiumhouse", "Premium House", "https://static.tildacdn.com/tild6539-3634-4863-a333-373361323532/pl4.webp", autoPlay = true) }
        chipDisco.setOnClickListener { setAutopilotEnabled(false); selectPlaylist("discohouse", "Disco House", "https://static.tildacdn.com/tild3964-3131-4131-b839-373864633133/pl2.webp", autoPlay = true) }
        chipMain.setOnClickListener {
            setAutopilotEnabled(true)
            val playlist = currentTimePlaylist()
            selectPlaylist(playlist.first, playlist.second, playlist.third, autoPlay = true)
        }
        // This chip only shows a notice; no playlist is selected.
        chipRussian.setOnClickListener { Toast.makeText(this, "Russian Style подключим следующим этапом", Toast.LENGTH_SHORT).show() }
        morningButton.setOnClickListener { setAutopilotEnabled(false); selectPlaylist("morning", "Утро", "https://static.tildacdn.com/tild3434-3138-4535-b936-653439663833/morning.jpg", autoPlay = true) }
        dayButton.setOnClickListener { setAutopilotEnabled(false); selectPlaylist("day", "День", "https://static.tildacdn.com/tild3330-3237-4337-b133-373966326636/day.jpg", autoPlay = true) }
        eveningButton.setOnClickListener { setAutopilotEnabled(false); selectPlaylist("evening", "Вечер", "https://static.tildacdn.com/tild6464-6661-4266-b936-393038333538/evening.jpg", autoPlay = true) }

        // Once a controller exists there are three cases: an empty queue fetches the current
        // playlist, a playing queue pauses, and otherwise playback resumes.
        playPauseButton.setOnClickListener {
            val mediaController = controller
            if (mediaController == null) {
                statusText.text = "Плеер запускается. Подождите пару секунд."
            } else if (mediaController.mediaItemCount == 0) {
                preparePlaylist(currentPlaylistKey, currentPlaylistTitle, autoPlay = true)
            } else if (mediaController.isPlaying) {
                mediaController.pause()
            } else {
                mediaController.play()
            }
        }

        // Both buttons do nothing while the controller is null. With REPEAT_MODE_ALL set by
        // preparePlaylist, next on the last item wraps to the first.
        prevButton.setOnClickListener { controller?.seekToPreviousMediaItem() }
        nextButton.setOnClickListener { controller?.seekToNextMediaItem() }

        loginButton.setOnClickListener { openLogin() }

        // Clears the stored session before stopping playback. A fetch still in flight then sees a
        // different token in dropStaleFetch and is discarded without a restart, since the token is
        // now blank.
        logoutButton.setOnClickListener {
            SessionStore.clear(this)
            controller?.stop()
            controller?.clearMediaItems()
            statusText.text = "Вы вышли из DravaNex"
            serviceBadge.text = "● LOGIN"
            queueContainer.removeAllViews()
            trackTitle.text = "—"
            openLogin()
        }

        // The bar uses a 0..1000 scale, not milliseconds, and the seek happens only when the thumb
        // is released, not on every progress change.
        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(seekBar: SeekBar?) { userSeeking = true }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Without a controller the drag is abandoned, but userSeeking is still reset so
                // the ticker resumes moving the bar.
                val mediaController = controller ?: run {
                    userSeeking = false
                    return
                }
                val duration = mediaController.duration
                // A non-positive duration, when nothing usable is loaded, skips the seek. Example:
                // progress 250 on a 200000 ms track gives 250 / 1000.0 × 200000 = 50000 ms.
                if (duration > 0) {
                    val target = ((seekBar?.progress ?: 0) / 1000.0 * duration).toLong()
                    mediaController.seekTo(target)
                }
                userSeeking = false
            }
        })
    }

    /**
     * Builds the controller asynchronously against PlaybackService. The callback executor posts to
     * the UI thread, so registering the listener and assigning controller both happen on the main
     * thread.
     */
    private fun connectController() {
        if (controllerFuture != null) return
        val sessionToken = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture = future
        future.addListener({
            try {
                // get() does not block, because the listener runs only after the future completes.
                // A failed connection throws into the catch, which leaves controller null while
                // controllerFuture stays set until onStop.
                val mediaController = future.get()
                mediaController.addListener(playerListener)
                controller = mediaController
                runOnUiThread {
                    val hasToken = SessionStore.getToken(this).isNotBlank()
                    statusText.text = if (hasToken) "Готово. Запустите Premium House." else "Войдите в DravaNex"
                    serviceBadge.text = if (hasToken) "● ONLINE" else "● LOGIN"
                    updateTrackUi()
                    updateProgressUi()
                    renderQueue()
                    // Runs after controller is set, so a request held since onCreate or
                    // onNewIntent can now be served.
                    openRequestedPlaylist()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    statusText.text = "Не удалось запустить плеер. Проверьте интернет и попробуйте ещё раз."
                    serviceBadge.text = "● ERROR"
                }
            }
        }, { runOnUiThread(it) })
    }

    /**
     * Records the new key and title before preparing, so preparePlaylist's same-key shortcut and
     * dropStaleFetch compare against the new choice. It then restyles the screen, resets the track
     * text and asks preparePlaylist to fetch. If a fetch is already running, preparePlaylist
     * returns at once, and dropStaleFetch later starts the load for this key.
     */
    private fun selectPlaylist(playlistKey: String, title: String, coverUrl: String, autoPlay: Boolean) {
        currentPlaylistKey = playlistKey
        currentPlaylistTitle = title
        loadCoverImage(coverUrl)
        // The old queue is stopped and cleared so the previous playlist does not keep playing
        // while the new one loads.
        controller?.stop()
        controller?.clearMediaItems()
        updateActiveChip(playlistKey)
        updateTimeButtons(playlistKey)
        updatePlayerTheme(playlistKey)
        statusText.text = "Готовим $title…"
        trackTitle.text = "—"
        trackSubtitle.text = title
        queueContainer.removeAllViews()
        preparePlaylist(playlistKey, title, autoPlay)
    }

    /**
     * Passes four gates before fetching: a running fetch returns, a missing token opens login, a
     * missing controller shows the waiting text, and an already-loaded same playlist just plays or
     * reports ready. Only past all four does it fetch on a new thread.
     */
    private fun preparePlaylist(playlistKey: String, title: String, autoPlay: Boolean) {
        if (loadingPlaylist) return
        val token = SessionStore.getToken(this)
        if (token.isBlank()) {
            openLogin()
            return
        }

        val mediaController = controller
        if (mediaController == null) {
            statusText.text = "Плеер запускается. Подождите пару секунд."
            return
        }

        // Shortcut when the queue already holds this key's items: no fetch, just play or report
        // ready and refresh the views.
        if (mediaController.mediaItemCount > 0 && currentPlaylistKey == playlistKey) {
            if (autoPlay) {
                mediaController.play()
                statusText.text = "Фоновое воспроизведение активно"
                serviceBadge.text = "● PLAYING"
            } else {
                statusText.text = "$title готов. Нажмите ▶"
                serviceBadge.text = "● ONLINE"
            }
            premiumButton.text = "$title готов"
            updateTrackUi()
            updateProgressUi()
            renderQueue()
            return
        }

        // Set on the UI thread before the thread starts, so a second tap is refused until the
        // result is handled.
        loadingPlaylist = true
        premiumButton.isEnabled = false
        premiumButton.text = "Готовим $title…"
        statusText.text = "Загружаем музыку…"

        Thread {
            try {
                // Items are shuffled once here and the player's own shuffle is turned off below,
                // so the queue order shown by renderQueue is the play order.
                val items = MusicApi.loadPlaylistMediaItems(token, playlistKey).shuffled()
                // An empty result is treated as a failure and reported through the catch below.
                if (items.isEmpty()) throw IllegalStateException("В $title не найдено доступных треков")

                runOnUiThread {
                    // Checked before touching the controller, so a result for a playlist no longer
                    // selected, or for a session that has ended, never replaces the queue.
                    if (dropStaleFetch(token, playlistKey, autoPlay)) return@runOnUiThread
                    mediaController.setMediaItems(items)
                    mediaController.repeatMode = Player.REPEAT_MODE_ALL
                    mediaController.shuffleModeEnabled = false
                    mediaController.prepare()
                    // Recording the key here means a later start-button tap takes the same-key
                    // shortcut instead of fetching again.
                    currentPlaylistKey = playlistKey
                    currentPlaylistTitle = title
                    trackSubtitle.text = title
                    updateActiveChip(playlistKey)
                    updateTimeButtons(playlistKey)
                    updatePlayerTheme(playlistKey)
                    if (autoPlay) {
                        mediaController.play()
                        statusText.text = "Фоновое воспроизведение активно"
                        serviceBadge.text = "● PLAYING"
                        premiumButton.text = "$title играет"
                    } else {
                        statusText.text = "$title готов. Нажмите ▶"
                        serviceBadge.text = "● ONLINE"
                        premiumButton.text = "$title готов"
                    }
                    loadingPlaylist = false
                    premiumButton.isEnabled = true
                    updateTrackUi()
                    updateProgressUi()
                    renderQueue()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    // A failure for a stale request is dropped too, so the error message never
                    // names a playlist the user has already left.
                    if (dropStaleFetch(token, playlistKey, autoPlay)) return@runOnUiThread
                    statusText.text = "Не удалось загрузить $title. Проверьте интернет-соединение."
                    serviceBadge.text = "● ERROR"
                    premiumButton.text = "Запустить $title"
                    loadingPlaylist = false
                    premiumButton.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * A fetch that ends after logout or after another playlist was selected is dropped. The
     * selected playlist is then loaded in its place, as its own call was dropped during the fetch.
     */
    private fun dropStaleFetch(token: String, playlistKey: String, autoPlay: Boolean): Boolean {
        // The fetch is fresh only when both the session token and the selected key still match the
        // values captured when it began. Example: Premium House is loading and the user taps Disco
        // House. The Premium result arrives with currentPlaylistKey now discohouse, so it is
        // dropped and Disco House is loaded using the stale call's autoPlay.
        if (SessionStore.getToken(this) == token && currentPlaylistKey == playlistKey) return false
        // The flag is cleared before the restart so the loading guard in preparePlaylist lets the
        // new fetch through.
        loadingPlaylist = false
        premiumButton.isEnabled = true
        premiumButton.text = "Запустить $currentPlaylistTitle"
        // No restart happens after logout, because the token is blank by then.
        if (SessionStore.getToken(this).isNotBlank()) preparePlaylist(currentPlaylistKey, currentPlaylistTitle, autoPlay)
        return true
    }

    /**
     * The main chip lights for any of the three time-of-day keys, whether they came from autopilot
     * or from a time button.
     */
    private fun updateActiveChip(playlistKey: String) {
        chipPremium.setBackgroundResource(if (playlistKey == "premiumhouse") R.drawable.bg_chip_active else R.drawable.bg_chip_idle)
        chipDisco.setBackgroundResource(if (playlistKey == "discohouse") R.drawable.bg_chip_active else R.drawable.bg_chip_idle)
        val mainActive = playlistKey == "morning" || playlistKey == "day" || playlistKey == "evening"
        chipMain.setBackgroundResource(if (mainActive) R.drawable.bg_chip_active else R.drawable.bg_chip_idle)
        chipPremium.setTextColor(getColor(if (playlistKey == "premiumhouse") R.color.m4_white else R.color.m4_muted))
        chipDisco.setTextColor(getColor(if (playlistKey == "discohouse") R.color.m4_white else R.color.m4_muted))
        chipMain.setTextColor(getColor(if (mainActive) R.color.m4_white else R.color.m4_muted))
    }

    private fun updateTimeButtons(playlistKey: String) {
        morningButton.setBackgroundResource(if (playlistKey == "morning") R.drawable.bg_time_button_active else R.drawable.bg_time_button)
        dayButton.setBackgroundResource(if (playlistKey == "day") R.drawable.bg_time_button_active else R.drawable.bg_time_button)
        eveningButton.setBackgroundResource(if (playlistKey == "evening") R.drawable.bg_time_button_active else R.drawable.bg_time_button)
        morningButton.setTextColor(getColor(if (playlistKey == "morning") R.color.m4_white else R.color.m4_text))
        dayButton.setTextColor(getColor(if (playlistKey == "day") R.color.m4_white else R.color.m4_text))
        eveningButton.setTextColor(getColor(if (playlistKey == "evening") R.color.m4_white else R.color.m4_text))
    }

    /**
     * The else branch covers evening and any unrecognised key. Only morning and day use m4_text
     * for the title; every other branch uses m4_white.
     */
    private fun updatePlayerTheme(playlistKey: String) {
        when (playlistKey) {
            "premiumhouse" -> {
                playerCard.setBackgroundResource(R.drawable.bg_player_premium)
                trackTitle.setTextColor(getColor(R.color.m4_white))
                trackSubtitle.setTextColor(getColor(R.color.m4_muted))
                currentTime.setTextColor(getColor(R.color.m4_muted))
                durationTime.setTextColor(getColor(R.color.m4_muted))
            }
            "discohouse" -> {
                playerCard.setBackgroundResource(R.drawable.bg_player_disco)
                trackTitle.setTextColor(getColor(R.color.m4_white))
                trackSubtitle.setTextColor(getColor(R.color.m4_muted))
                currentTime.setTextColor(getColor(R.color.m4_muted))
                durationTime.setTextColor(getColor(R.color.m4_muted))
            }
            "morning", "day" -> {
                playerCard.setBackgroundResource(R.drawable.bg_player_daylight)
                trackTitle.setTextColor(getColor(R.color.m4_text))
                trackSubtitle.setTextColor(getColor(R.color.m4_muted))
                currentTime.setTextColor(getColor(R.color.m4_muted))
                durationTime.setTextColor(getColor(R.color.m4_muted))
            }
            else -> {
                playerCard.setBackgroundResource(R.drawable.bg_player_evening)
                trackTitle.setTextColor(getColor(R.color.m4_white))
                trackSubtitle.setTextColor(getColor(R.color.m4_muted))
                currentTime.setTextColor(getColor(R.color.m4_muted))
                durationTime.setTextColor(getColor(R.color.m4_muted))
            }
        }
    }

    /**
     * Does nothing until both a request and a controller exist. The request is consumed before
     * acting, so an unknown value is discarded silently and a repeated call cannot load it twice.
     */
    private fun openRequestedPlaylist() {
        val requested = pendingOpenPlaylist ?: return
        if (controller == null) return
        pendingOpenPlaylist = null
        when (requested) {
            "premiumhouse" -> {
                setAutopilotEnabled(false)
                selectPlaylist(
                    "premiumhouse",
                    "Premium House",
                    "https://static.tildacdn.com/tild6539-3634-4863-a333-373361323532/pl4.webp",
                    autoPlay = true
                )
            }
            "discohouse" -> {
                setAutopilotEnabled(false)
                selectPlaylist(
                    "discohouse",
                    "Disco House",
                    "https://static.tildacdn.com/tild3964-3131-4131-b839-373864633133/pl2.webp",
                    autoPlay = true
                )
            }
            "main" -> {
                setAutopilotEnabled(true)
                val playlist = currentTimePlaylist()
                selectPlaylist(playlist.first, playlist.second, playlist.third, autoPlay = true)
            }
        }
    }

    /**
     * Maps the device's local hour to a triple of key, title and cover URL: 8–10 is morning, 11–16
     * is day, and every other hour, including 0–7, is evening. Example: at 17:05 the hour 17 is
     * outside both ranges, so evening is chosen.
     */
    private fun currentTimePlaylist(): Triple<String, String, String> {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when (hour) {
            in 8..10 -> Triple("morning", "Утро", "https://static.tildacdn.com/tild3434-3138-4535-b936-653439663833/morning.jpg")
            in 11..16 -> Triple("day", "День", "https://static.tildacdn.com/tild3330-3237-4337-b133-373966326636/day.jpg")
            else -> Triple("evening", "Вечер", "https://static.tildacdn.com/tild6464-6661-4266-b936-393038333538/evening.jpg")
        }
    }

    /**
     * Without a controller the views keep their last values. The subtitle always shows the
     * selected playlist title rather than item metadata.
     */
    private fun updateTrackUi() {
        val mediaController = controller ?: return
        val item = mediaController.currentMediaItem?.mediaMetadata
        trackTitle.text = item?.title?.toString() ?: "—"
        trackSubtitle.text = currentPlaylistTitle
        playPauseButton.text = if (mediaController.isPlaying) "Ⅱ" else "▶"
    }

    /**
     * Lists up to five upcoming items, using modulo to wrap past the end. Example: with 8 items
     * and index 6 current, nextCount is 5 and the rows show indexes 7, 0, 1, 2, 3. With one item
     * or none, a single placeholder row is shown instead.
     */
    private fun renderQueue() {
        val mediaController = controller ?: return
        queueContainer.removeAllViews()
        if (mediaController.mediaItemCount <= 1) {
            addQueueRow(1, "Очередь появится после запуска музыки")
            return
        }

        val nextCount = min(5, mediaController.mediaItemCount - 1)
        for (offset in 1..nextCount) {
            val index = (mediaController.currentMediaItemIndex + offset) % mediaController.mediaItemCount
            val item = mediaController.getMediaItemAt(index)
            addQueueRow(offset, item.mediaMetadata.title?.toString() ?: "DravaNex")
        }
    }

    /**
     * Builds a row in code: a fixed 26 dp number column zero-padded to two digits, so 3 becomes
     * 03, and a title that takes the remaining width through weight 1.
     */
    private fun addQueueRow(number: Int, title: String) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(11), dp(12), dp(11))
            setBackgroundResource(R.drawable.bg_queue_item)
        }

        val numberText = TextView(this).apply {
            text = "%02d".format(number)
            textSize = 10f
            setTextColor(getColor(R.color.m4_muted))
        }
        val titleText = TextView(this).apply {
            text = title
            textSize = 13f
            setTextColor(getColor(R.color.m4_text))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(12), 0, 0, 0)
        }

        row.addView(numberText, LinearLayout.LayoutParams(dp(26), ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(titleText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = dp(8)
        queueContainer.addView(row, params)
    }

    /**
     * The time labels are always refreshed, but the bar moves only when the duration is positive
     * and the user is not dragging. The ratio is scaled to 0..1000 and clamped. Example: 30000 ms
     * into a 120000 ms track gives 250.
     */
    private fun updateProgressUi() {
        val mediaController = controller ?: return
        val duration = mediaController.duration
        val position = mediaController.currentPosition
        currentTime.text = formatTime(position)
        durationTime.text = if (duration > 0) formatTime(duration) else "0:00"
        if (!userSeeking && duration > 0) {
            val progress = ((position.toDouble() / duration.toDouble()) * 1000.0).roundToInt().coerceIn(0, 1000)
            progressBar.progress = progress
        }
    }

    /**
     * Truncates to whole seconds, and zero or negative times read 0:00. Example: 125400 ms gives
     * 125 s, which is 2 minutes and 5 seconds, so 2:05.
     */
    private fun formatTime(ms: Long): String {
        if (ms <= 0) return "0:00"
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "%d:%02d".format(minutes, seconds)
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 12 dp becomes 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    /**
     * Downloads and decodes off the main thread and posts the bitmap back. A null decode or any
     * exception leaves the current cover in place.
     */
    private fun loadCoverImage(url: String) {
        imageExecutor.execute {
            try {
                URL(url).openStream().use { input ->
                    val bitmap: Bitmap? = BitmapFactory.decodeStream(input)
                    if (bitmap != null) {
                        runOnUiThread { coverImage.setImageBitmap(bitmap) }
                    }
                }
            } catch (_: Exception) {
                // The current cover stays as it is when loading fails.
            }
        }
    }

    /**
     * Persists with apply, which writes in the background, and then restyles. onCreate reads the
     * same key on the next launch.
     */
    private fun setAutopilotEnabled(enabled: Boolean) {
        autopilotEnabled = enabled
        getSharedPreferences("dravanex_settings", MODE_PRIVATE)
            .edit()
            .putBoolean("autopilot_enabled", enabled)
            .apply()
        updateAutopilotUi()
    }

    private fun updateAutopilotUi() {
        if (autopilotEnabled) {
            autopilotButton.text = "Автопилот включён"
            autopilotButton.setBackgroundResource(R.drawable.bg_button_dark)
            autopilotButton.setTextColor(getColor(R.color.m4_white))
            autopilotNote.text = "DravaNex выбирает музыку по текущему времени суток."
        } else {
            autopilotButton.text = "Включить автопилот"
            autopilotButton.setBackgroundResource(R.drawable.bg_button_light)
            autopilotButton.setTextColor(getColor(R.color.m4_text))
            autopilotNote.text = "Ручной режим: выберите Утро, День или Вечер."
        }
    }

    /**
     * Starts login on top of this activity without finishing it.
     */
    private fun openLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
    }
}
