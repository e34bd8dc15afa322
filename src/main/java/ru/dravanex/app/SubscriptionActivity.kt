/*
 * Shows whether the signed-in user's subscription is usable and lets them start a payment. On each
 * resume the activity reads the stored session token. Without a token it shows a sign-in prompt.
 * Otherwise it shows a checking state, asks the backend on a background thread, and maps the reply
 * onto the badge, title, note, expiry line and renew button on the UI thread. The renew button
 * calls the startPayment extension, which fetches a payment URL off the main thread and opens it
 * with a view intent.
 */
package ru.dravanex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

class SubscriptionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        val navCabinet = findViewById<TextView>(R.id.navCabinet)
        val navPlaylists = findViewById<TextView>(R.id.navPlaylists)
        val navPlayer = findViewById<TextView>(R.id.navPlayer)
        val navSubscription = findViewById<TextView>(R.id.navSubscription)
        val navDocuments = findViewById<TextView>(R.id.navDocuments)
        val renewButton = findViewById<Button>(R.id.renewButton)

        // The shared payment flow disables this button until its request ends, so repeated taps
        // cannot start parallel requests.
        renewButton.setOnClickListener {
            startPayment(renewButton)
        }

        navCabinet.setOnClickListener { AppNavigation.open(this, CabinetActivity::class.java) }
        navPlaylists.setOnClickListener { AppNavigation.open(this, PlaylistsActivity::class.java) }
        navPlayer.setOnClickListener { AppNavigation.open(this, MainActivity::class.java) }
        navSubscription.setOnClickListener {
            // Уже здесь.
        }
        navDocuments.setOnClickListener { AppNavigation.open(this, DocumentsActivity::class.java) }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume rather than once in onCreate means that coming back from the
        // payment page queries the status again.
        refreshSubscriptionStatus()
    }

    /**
     * Views are looked up on each call; this renewButton is the same view that onCreate wired to
     * the payment flow.
     */
    private fun refreshSubscriptionStatus() {
        val badge = findViewById<TextView>(R.id.subscriptionBadge)
        val title = findViewById<TextView>(R.id.subscriptionTitle)
        val note = findViewById<TextView>(R.id.subscriptionNote)
        val until = findViewById<TextView>(R.id.subscriptionUntil)
        val renewButton = findViewById<Button>(R.id.renewButton)

        loadSubscriptionStatus(badge, title, note, until, renewButton)
    }

    private fun loadSubscriptionStatus(
        badge: TextView,
        title: TextView,
        note: TextView,
        until: TextView,
        renewButton: Button,
    ) {
        val token = SessionStore.getToken(this)
        // A blank token means there is no session, so the check stops here without any network
        // call and the renew button stays hidden.
        if (token.isBlank()) {
            badge.text = "● НУЖЕН ВХОД"
            badge.setTextColor(Color.parseColor("#B95039"))
            title.text = "Требуется авторизация"
            note.text = "Войдите в DravaNex, чтобы проверить подписку."
            until.text = "Действует до: —"
            renewButton.visibility = View.GONE
            return
        }

        // The placeholder state replaces the previous resume's content while the request runs; the
        // badge colour is left unchanged here.
        badge.text = "● ПРОВЕРЯЕМ"
        title.text = "Проверяем доступ"
        note.text = "Получаем актуальный статус DravaNex."
        until.text = "Действует до: —"
        renewButton.visibility = View.GONE

        // The request blocks, so it runs on a plain thread, and every view update is posted back
        // through runOnUiThread because views may only be touched on the main thread.
        Thread {
            try {
                val response = MusicApi.getSessionInfo(token)
                runOnUiThread {
                    // Branches are checked in order: an invalid reply or dead session first, then
                    // TRIAL, then ACTIVE. Any other status, including an empty one, falls through
                    // to the ended state, which is the only branch that shows the renew button.
                    if (!response.ok || !response.session) {
                        badge.text = "● СЕССИЯ ИСТЕКЛА"
                        badge.setTextColor(Color.parseColor("#B95039"))
                        title.text = "Нужно войти снова"
                        note.text = "Сессия DravaNex больше не действует."
                        until.text = "Действует до: —"
                        renewButton.visibility = View.GONE
                        return@runOnUiThread
                    }

                    // Uppercasing makes the match case-insensitive, so "trial" also selects the
                    // trial branch.
                    val status = response.status.uppercase()
                    if (status == "TRIAL") {
                        badge.text = "● ПРОБНЫЙ ПЕРИОД"
                        badge.setTextColor(Color.parseColor("#9A6235"))
                        // The trial branch reads trialEndsAt, while the active branch reads
                        // subscriptionUntil.
                        val trialUntil = formatSubscriptionDate(response.trialEndsAt)
                        title.text = "Пробный доступ"
                        note.text = "Все функции DravaNex доступны в пробном периоде."
                        until.text = "Действует до: $trialUntil"
                        renewButton.visibility = View.GONE
                        return@runOnUiThread
                    }

                    if (status == "ACTIVE") {
                        badge.text = "● АКТИВНА"
                        badge.setTextColor(getColor(R.color.m4_green))
                        val subscriptionUntil = formatSubscriptionDate(response.subscriptionUntil)
                        title.text = "Подписка активна"
                        note.text = "Все плейлисты, основная музыка и фоновое воспроизведение доступны."
                        until.text = "Действует до: $subscriptionUntil"
                        renewButton.visibility = View.GONE
                        return@runOnUiThread
                    }

                    badge.text = "● ДОСТУП ЗАКОНЧЕН"
                    badge.setTextColor(Color.parseColor("#B95039"))
                    title.text = "Подписка не активна"
                    note.text = "Продлите доступ, чтобы снова пользоваться DravaNex."
                    until.text = "Действует до: —"
                    renewButton.visibility = View.VISIBLE

                }
            } catch (error: Exception) {
                // Any exception thrown by the request or by reading its reply ends here and shows
                // a connection error with the renew button hidden.
                runOnUiThread {
                    badge.text = "● ОШИБКА"
                    badge.setTextColor(Color.parseColor("#B95039"))
                    title.text = "Не удалось проверить доступ"
                    note.text = "Проверьте интернет-соединение."
                    until.text = "Действует до: —"
                    renewButton.visibility = View.GONE

                }
            }
        }.start()
    }

    /**
     * Only the first ten characters are kept, so a timestamp shaped yyyy-MM-ddTHH:mm:ss is cut to
     * its date and rewritten as dd.MM.yyyy. Text that does not parse is shown as its raw first ten
     * characters, and blank input becomes a dash.
     */
    private fun formatSubscriptionDate(value: String): String {
        if (value.isBlank()) return "—"
        return try {
            java.time.LocalDate.parse(value.take(10))
                .format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (error: Exception) {
            value.take(10).ifBlank { "—" }
        }
    }
}

/**
 * Asks the backend for a payment and opens its page; the button shows its own label again afterwards.
 */
fun Activity.startPayment(button: Button) {
    val token = SessionStore.getToken(this)
    if (token.isBlank()) {
        Toast.makeText(this, "Сначала войдите в DravaNex", Toast.LENGTH_SHORT).show()
        return
    }

    // The label is captured at tap time, so both outcomes can restore whatever text the button
    // had.
    val label = button.text
    button.isEnabled = false
    button.text = "Переходим к оплате…"

    Thread {
        try {
            // The returned string is passed to Uri.parse and opened with ACTION_VIEW, so the
            // system chooses the app that handles it.
            val url = MusicApi.createPayment(token)
            runOnUiThread {
                button.isEnabled = true
                button.text = label
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
        } catch (error: Exception) {
            // On failure the button is restored the same way as on success, and a long toast is
            // shown instead of opening anything.
            runOnUiThread {
                button.isEnabled = true
                button.text = label
                Toast.makeText(this, "Не удалось открыть оплату", Toast.LENGTH_LONG).show()

            }
        }
    }.start()
}
