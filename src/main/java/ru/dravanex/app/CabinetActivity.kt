/*
 * Shows the user's cabinet screen, with navigation to the other screens and a live subscription
 * status. onCreate wires the click listeners once. Each time the screen resumes, onResume looks
 * the status views up again and hands them to loadSubscriptionStatus. That method sets a
 * placeholder, calls MusicApi on a background thread, and posts one of several outcome states back
 * to the main thread. The activity keeps no fields; all state passes through method parameters.
 */
package ru.dravanex.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class CabinetActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cabinet)

        val navCabinet = findViewById<TextView>(R.id.navCabinet)
        val navPlaylists = findViewById<TextView>(R.id.navPlaylists)
        val navPlayer = findViewById<TextView>(R.id.navPlayer)
        val navSubscription = findViewById<TextView>(R.id.navSubscription)
        val navDocuments = findViewById<TextView>(R.id.navDocuments)
        val openPlayerButton = findViewById<Button>(R.id.openPlayerButton)
        val openPlaylistsLink = findViewById<TextView>(R.id.openPlaylistsLink)

        // Tapping the entry for this screen does nothing, so no second copy of the cabinet is
        // opened.
        navCabinet.setOnClickListener { }
        navPlaylists.setOnClickListener { AppNavigation.open(this, PlaylistsActivity::class.java) }
        navPlayer.setOnClickListener { AppNavigation.open(this, MainActivity::class.java) }
        navSubscription.setOnClickListener { AppNavigation.open(this, SubscriptionActivity::class.java) }
        navDocuments.setOnClickListener { AppNavigation.open(this, DocumentsActivity::class.java) }
        openPlaylistsLink.setOnClickListener { AppNavigation.open(this, PlaylistsActivity::class.java) }
        openPlayerButton.setOnClickListener { AppNavigation.open(this, MainActivity::class.java) }
    }

    /**
     * The status is reloaded here rather than in onCreate, so it is refreshed every time the
     * activity returns to the foreground, including coming back from another screen.
     */
    override fun onResume() {
        super.onResume()
        val subscriptionBadge = findViewById<TextView>(R.id.subscriptionBadge)
        val subscriptionStatus = findViewById<TextView>(R.id.subscriptionStatus)
        val subscriptionNote = findViewById<TextView>(R.id.subscriptionNote)
        val accessStatusValue = findViewById<TextView>(R.id.accessStatusValue)
        val subscriptionUntilValue = findViewById<TextView>(R.id.subscriptionUntilValue)
        loadSubscriptionStatus(
            subscriptionBadge,
            subscriptionStatus,
            subscriptionNote,
            accessStatusValue,
            subscriptionUntilValue
        )
    }

    private fun loadSubscriptionStatus(
        subscriptionBadge: TextView,
        subscriptionStatus: TextView,
        subscriptionNote: TextView,
        accessStatusValue: TextView,
        subscriptionUntilValue: TextView
    ) {
        // A blank token means there is no session, so the login-required state is shown and no
        // network request is made.
        val token = SessionStore.getToken(this)
        if (token.isBlank()) {
            subscriptionBadge.text = "● НУЖЕН ВХОД"
            subscriptionBadge.setTextColor(Color.parseColor("#B95039"))
            subscriptionStatus.text = "Требуется авторизация"
            subscriptionNote.text = "Войдите в DravaNex, чтобы проверить подписку."
            accessStatusValue.text = "Нет сессии"
            subscriptionUntilValue.text = "—"
            return
        }

        // These placeholders are set synchronously before the thread starts, so the previous
        // result is not shown while the request is running.
        subscriptionBadge.text = "● ПРОВЕРЯЕМ"
        subscriptionStatus.text = "Проверяем доступ"
        subscriptionNote.text = "Получаем актуальный статус DravaNex."
        accessStatusValue.text = "..."
        subscriptionUntilValue.text = "..."

        // The blocking API call runs on a plain background thread because it must not run on the
        // main thread; each resume starts a new thread.
        Thread {
            try {
                val session = MusicApi.getSessionInfo(token)
                // Views may only be changed on the main thread, so every outcome is posted back
                // through runOnUiThread.
                runOnUiThread {
                    // The session counts as gone if either the ok flag or the session flag is
                    // false.
                    if (!session.ok || !session.session) {
                        subscriptionBadge.text = "● СЕССИЯ ИСТЕКЛА"
                        subscriptionBadge.setTextColor(Color.parseColor("#B95039"))
                        subscriptionStatus.text = "Нужно войти снова"
                        subscriptionNote.text = "Сессия DravaNex больше не действует."
                        accessStatusValue.text = "Нет доступа"
                        subscriptionUntilValue.text = "—"
                        return@runOnUiThread
                    }

                    // The status is upper-cased before matching, so "trial" and "Trial" also hit
                    // the TRIAL branch. Any other value, including a blank one, falls to the else
                    // branch.
                    when (session.status.uppercase()) {
                        "TRIAL" -> {
                            val until = formatSubscriptionDate(session.trialEndsAt)
                            subscriptionBadge.text = "● ПРОБНЫЙ ПЕРИОД"
                            subscriptionBadge.setTextColor(Color.parseColor("#9A6235"))
                            subscriptionStatus.text = "Пробный доступ"
                            subscriptionNote.text = "Полный доступ к DravaNex открыт до $until."
                            accessStatusValue.text = "TRIAL"
                            subscriptionUntilValue.text = until
                        }
                        "ACTIVE" -> {
                            val until = formatSubscriptionDate(session.subscriptionUntil)
                            subscriptionBadge.text = "● АКТИВНА"
                            subscriptionBadge.setTextColor(getColor(R.color.m4_green))
                            // If subscriptionUntil is blank, formatSubscriptionDate returns "—",
                            // and this line shows generic active text instead of a date.
                            subscriptionStatus.text = if (until != "—") "Доступ до $until" else "Доступ активен"
                            subscriptionNote.text = "Все плейлисты и фоновое воспроизведение доступны."
                            accessStatusValue.text = "ACTIVE"
                            subscriptionUntilValue.text = until
                        }
                        else -> {
                            subscriptionBadge.text = "● ДОСТУП ЗАКОНЧЕН"
                            subscriptionBadge.setTextColor(Color.parseColor("#B95039"))
                            subscriptionStatus.text = "Подписка не активна"
                            subscriptionNote.text = "Продлите доступ, чтобы продолжить пользоваться DravaNex."
                            // The raw server status is shown as it is; only a blank status is
                            // replaced with EXPIRED.
                            accessStatusValue.text = session.status.ifBlank { "EXPIRED" }
                            subscriptionUntilValue.text = "—"
                        }
                    }
                }
            } catch (_: Exception) {
                // Any exception thrown by getSessionInfo ends up here. The UI lambdas above run
                // later on the main thread, outside this try.
                runOnUiThread {
                    subscriptionBadge.text = "● ОШИБКА"
                    subscriptionBadge.setTextColor(Color.parseColor("#B95039"))
                    subscriptionStatus.text = "Не удалось проверить доступ"
                    subscriptionNote.text = "Проверьте интернет-соединение и попробуйте ещё раз."
                    accessStatusValue.text = "Ошибка"
                    subscriptionUntilValue.text = "—"
                }
            }
        }.start()
    }

    /**
     * Reads the first 10 characters as an ISO yyyy-MM-dd date, so a timestamp such as a date
     * followed by "T" and a time is reformatted as dd.MM.yyyy. Blank input becomes "—".
     */
    private fun formatSubscriptionDate(value: String): String {
        if (value.isBlank()) {
            return "—"
        }

        return try {
            LocalDate.parse(value.take(10))
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (_: Exception) {
            // If parsing fails, the raw first 10 characters are shown instead, so a non-date value
            // still appears in truncated form rather than being hidden.
            value.take(10).ifBlank { "—" }
        }
    }

}
