/*
 * Drives MainActivity and PlaybackService under Robolectric, signed in with "m4_trial". Player
 * state is read through a separate MediaController attached to the service's session. Playlists
 * are told apart by media id prefixes ("ev", "mo", "ph", "dh"): play clicks a control and waits
 * until the player is playing and holds only ids with that prefix. atHour shifts the default time
 * zone so the hour-based choice can be tested, and restoreTimeZone resets it after each test.
 */
package ru.dravanex.app

import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is created, before any test body changes the zone.
     */
    private val timeZone = TimeZone.getDefault()

    @Before
    fun signIn() {
        Backend.start()
        SessionStore.saveToken(app, "m4_trial")
    }

    @After
    fun restoreTimeZone() = TimeZone.setDefault(timeZone)

    /** A controller of the app's own, joined to PlaybackService's player as the screen joins it. */
    private fun player() =
        MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync().get()

    /**
     * Builds a new controller on each call and lists the media ids of every queued item.
     */
    private fun ids(): List<String> = player().let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId } }

    private fun open(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Clicks and waits until the player holds the playlist whose keys start so, and plays. */
    private fun MainActivity.play(id: Int, prefix: String) {
        findViewById<TextView>(id).performClick()
        waitFor { player().isPlaying && ids().all { it.startsWith(prefix) } }
        assertEquals("● PLAYING", text(R.id.serviceBadge))
    }

    /** Sets the default time zone so that the local hour is [hour]. */
    private fun atHour(hour: Int) {
        val utcHour = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY)
        // Keeps the offset between -12 and 11. For hour 8 at UTC 20: 8-20+12 = 0, floorMod gives
        // 0, minus 12 is -12, so GMT-12:00. For hour 20 at UTC 3: 29 mod 24 = 5, minus 12 is -7,
        // so GMT-07:00.
        val offset = Math.floorMod(hour - utcHour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(offset)))
    }

    @Test
    fun autopilotPicksByHourAndIsRemembered() {
        // Pairs of hours near each change of playlist; at 7 the choice is still Вечер.
        for ((hour, title) in listOf(8 to "Утро", 10 to "Утро", 11 to "День", 16 to "День", 17 to "Вечер", 7 to "Вечер")) {
            atHour(hour)
            val activity = open().get()
            assertEquals("Готово. Запустите Premium House.", activity.text(R.id.statusText))
            assertEquals(title, activity.text(R.id.trackSubtitle))
            assertEquals("Запустить $title", activity.text(R.id.premiumButton))
        }
        val activity = open().get()
        // One click turns autopilot off and stores it under "dravanex_settings", and a new screen
        // reads it back.
        activity.findViewById<Button>(R.id.autopilotButton).performClick()
        assertFalse(app.getSharedPreferences("dravanex_settings", 0).getBoolean("autopilot_enabled", true))
        assertEquals("Включить автопилот", open().get().text(R.id.autopilotButton))
        // A second click on the same button turns autopilot on and starts playback; the empty
        // prefix accepts any playlist.
        activity.play(R.id.autopilotButton, "")
        assertEquals("Автопилот включён", open().get().text(R.id.autopilotButton))
    }

    @Test
    fun eachControlPlaysItsPlaylist() {
        atHour(20)
        val activity = open().get()
        // At hour 20 play/pause, with nothing queued, starts the "ev" playlist.
        activity.play(R.id.playPauseButton, "ev")
        activity.play(R.id.chipPremium, "ph")
        assertEquals(7, player().mediaItemCount)
        assertTrue(activity.text(R.id.trackTitle) in listOf("Velvet Lobby", "Marble Floor", "Night Terrace", "Golden Hour", "Quiet Luxury", "Silk Road", "Deep Lounge"))
        val queue = activity.findViewById<LinearLayout>(R.id.queueContainer)
        assertEquals(5, queue.childCount)
        val p = player()
        // The first queue row shows the next item's title, which wraps to index 0 after the last
        // of the seven tracks.
        assertEquals(p.getMediaItemAt((p.currentMediaItemIndex + 1) % 7).mediaMetadata.title,
            ((queue.getChildAt(0) as LinearLayout).getChildAt(1) as TextView).text)
        activity.play(R.id.chipDisco, "dh")
        activity.play(R.id.morningButton, "mo")
        activity.play(R.id.chipMain, "ev")
        player().pause()
        // After a pause, the premium button plays the hour's playlist ("ev" at 20), not "ph".
        activity.play(R.id.premiumButton, "ev")
        activity.findViewById<TextView>(R.id.chipRussian).performClick()
        assertEquals("Russian Style подключим следующим этапом", ShadowToast.getTextOfLatestToast())

        // A playlist picked while another one loads is the one that plays.
        val gate = java.util.concurrent.CountDownLatch(1)
        intercepting("/api", { gate.await(); false }) {
            activity.findViewById<TextView>(R.id.chipPremium).performClick()
            activity.findViewById<TextView>(R.id.chipDisco).performClick()
            gate.countDown()
            waitFor { player().isPlaying && ids().all { it.startsWith("dh") } }
        }
        assertEquals("Disco House", activity.text(R.id.trackSubtitle))
    }

    @Test
    fun refusedPlaylistShowsError() {
        SessionStore.saveToken(app, "m4_expired")
        val activity = open().get()
        activity.findViewById<TextView>(R.id.chipPremium).performClick()
        waitFor { activity.text(R.id.serviceBadge) == "● ERROR" }
        assertEquals("Не удалось загрузить Premium House. Проверьте интернет-соединение.", activity.text(R.id.statusText))
        assertEquals("Запустить Premium House", activity.text(R.id.premiumButton))
        assertTrue(activity.findViewById<Button>(R.id.premiumButton).isEnabled)
        // A refused load leaves the player empty.
        assertEquals(0, player().mediaItemCount)
    }

    @Test
    fun controlsPauseSkipAndSeek() {
        val activity = open().get()
        activity.play(R.id.chipPremium, "ph")
        val playPause = activity.findViewById<Button>(R.id.playPauseButton)
        assertEquals("Ⅱ", playPause.text.toString())
        playPause.performClick()
        assertFalse(player().isPlaying)
        assertEquals("▶", playPause.text.toString())
        playPause.performClick()
        assertTrue(player().isPlaying)

        val first = player().currentMediaItemIndex
        activity.findViewById<Button>(R.id.nextButton).performClick()
        assertEquals((first + 1) % 7, player().currentMediaItemIndex)
        // Starting at first+1, first+2 back steps pass index 0 and wrap to 6: for first 2 the
        // index goes 3, 2, 1, 0, 6.
        repeat(first + 2) { activity.findViewById<Button>(R.id.prevButton).performClick() }
        assertEquals(6, player().currentMediaItemIndex)
        activity.findViewById<Button>(R.id.nextButton).performClick()
        assertEquals(0, player().currentMediaItemIndex)
        assertEquals(player().getMediaItemAt(0).mediaMetadata.title, activity.text(R.id.trackTitle))

        // Each premium track is 180 s long, read from its WAV header.
        waitFor { activity.text(R.id.durationTime) == "3:00" }
        playPause.performClick()
        val seekBar = activity.findViewById<SeekBar>(R.id.progressBar)
        // 250 must give 45 000 ms of a 180 s track, a quarter. Playback is paused first so the
        // position holds until it is asserted.
        seekBar.progress = 250
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(45_000, player().currentPosition)
        // One second of looper time lets the elapsed-time label refresh.
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("0:45", activity.text(R.id.currentTime))
    }

    @Test
    fun playbackGoesOnInTheServiceAfterTheScreenStops() {
        val first = open()
        first.get().play(R.id.chipDisco, "dh")
        val title = first.get().text(R.id.trackTitle)
        // The screen stops, but playback stays in the service.
        first.pause().stop()
        assertTrue(player().isPlaying)
        val second = open().get()
        assertEquals(title, second.text(R.id.trackTitle))
        assertEquals("Ⅱ", second.text(R.id.playPauseButton))

        // A separate service instance; destroying it stops its player, and onGetSession returns
        // null afterwards.
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val session = service.get().onGetSession(MediaSession.ControllerInfo())!!
        session.player.setMediaItems(listOf(MediaItem.Builder().setMediaId("x").setUri("${Backend.start().baseUrl}/track/ph01").build()))
        session.player.prepare()
        session.player.play()
        assertTrue(session.player.isPlaying)
        service.destroy()
        assertFalse(session.player.isPlaying)
        assertNull(service.get().onGetSession(MediaSession.ControllerInfo()))
    }

    @Test
    fun signOutClearsSessionAndQueue() {
        val activity = open().get()
        activity.play(R.id.chipPremium, "ph")
        activity.findViewById<Button>(R.id.logoutButton).performClick()
        assertEquals("", SessionStore.getToken(app))
        assertFalse(player().isPlaying)
        assertEquals(0, player().mediaItemCount)
        assertEquals("● LOGIN", activity.text(R.id.serviceBadge))
        // Signing out starts LoginActivity, and the login button starts it again.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun playlistCardsOpenThePlayerOnTheirPlaylist() {
        atHour(9)
        val playlists = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        fun card(id: Int): Intent {
            playlists.findViewById<TextView>(id).performClick()
            return shadowOf(playlists).nextStartedActivity
        }
        // Card intents go to a new screen and then to newIntent. The disco card turns autopilot
        // off, and at hour 9 the main-music card plays "mo" and turns it back on.
        val player = open(card(R.id.openDisco))
        waitFor { player().isPlaying && ids().all { it.startsWith("dh") } }
        assertEquals("Включить автопилот", player.get().text(R.id.autopilotButton))
        player.newIntent(card(R.id.openPremium))
        waitFor { player().isPlaying && ids().all { it.startsWith("ph") } }
        player.newIntent(card(R.id.openMainMusic))
        waitFor { player().isPlaying && ids().all { it.startsWith("mo") } }
        assertEquals("Автопилот включён", player.get().text(R.id.autopilotButton))
    }
}
