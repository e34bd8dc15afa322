/*
 * Shows a login page in a WebView and polls its localStorage for a session token, then checks that
 * token with MusicApi on a background thread before saving it and finishing with RESULT_OK. One
 * Runnable drives the loop, and each pass schedules the next. Page loads, onResume and validation
 * results all feed back into this loop, while onPause and onDestroy cancel it. The state fields
 * are read and written only on the main thread.
 */
package ru.dravanex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

class LoginActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var statusText: TextView

    /**
     * Bound to the main looper, so each poll runs on the UI thread, where WebView calls must be
     * made.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pollCount = 0
    private var lastToken = ""
    /**
     * Blocks a second network check while one is running; during that time the poll re-checks
     * every 900 ms.
     */
    private var validationInProgress = false
    private var validationAttempts = 0
    private var resumed = false

    private val tokenPoll = object : Runnable {
        override fun run() {
            // A poll that a callback schedules after onPause does nothing. onResume starts polling again.
            if (isFinishing || !resumed) return
            // The script returns the stored value or an empty string, and the callback gets it
            // JSON-encoded, so a string arrives wrapped in quotes.
            webView.evaluateJavascript("(function(){return localStorage.getItem('dravanex_session_token') || '';})()") { raw ->
                val token = raw?.trim()?.removePrefix("\"")?.removeSuffix("\"")?.replace("\\\"", "\"") ?: ""

                // Only values with the m4_ prefix are validated; an empty or other value goes to
                // the waiting branch.
                if (token.startsWith("m4_")) {
                    // A changed token resets the attempt counter, so the 60-attempt limit below
                    // counts per token.
                    if (token != lastToken) {
                        lastToken = token
                        validationAttempts = 0
                    }

                    if (validationInProgress) {
                        scheduleNextPoll(900)
                        return@evaluateJavascript
                    }

                    validationInProgress = true
                    validationAttempts += 1
                    statusText.text = if (validationAttempts <= 1) {
                        "Сессия найдена. Проверяем доступ…"
                    } else {
                        "Сессия создаётся. Проверяем ещё раз…"
                    }

                    // The network call runs off the main thread, and every outcome returns through
                    // runOnUiThread and clears validationInProgress.
                    Thread {
                        try {
                            val info = MusicApi.getSessionInfo(token)
                            runOnUiThread {
                                validationInProgress = false

                                // Both ok and session must be true to save the token and finish;
                                // access only changes the message shown.
                                if (info.ok && info.session) {
                                    SessionStore.saveToken(this@LoginActivity, token)
                                    statusText.text = if (info.access) {
                                        "Доступ подтверждён. Открываем DravaNex…"
                                    } else {
                                        "Сессия подтверждена. Статус доступа: ${info.status.ifBlank { "неактивен" }}"
                                    }
                                    setResult(RESULT_OK)
                                    finish()
                                } else {
                                    // Session not confirmed yet: keep retrying up to a limit, then poll slowly.
                                    if (validationAttempts < 60) {
                                        // Attempts 1 to 59 retry every 1200 ms; from attempt 60
                                        // on, polling continues every 3000 ms instead of stopping.
                                        statusText.text = "Подготавливаем DravaNex… попытка ${validationAttempts}"
                                        scheduleNextPoll(1200)
                                    } else {
                                        statusText.text = "Сессия не успела создаться. Нажмите «Открыть DravaNex» или обновите страницу."
                                        scheduleNextPoll(3000)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from the call, such as a network failure, leads to a
                            // retry after 1800 ms; the attempt it used stays counted.
                            runOnUiThread {
                                validationInProgress = false
                                statusText.text = "Ждём подтверждение сессии…"
                                scheduleNextPoll(1800)
                            }
                        }
                    }.start()
                } else {
                    // Without a token, the token state resets so a later token starts fresh;
                    // pollCount counts only these token-less passes.
                    validationAttempts = 0
                    lastToken = ""
                    pollCount += 1
                    // 240 passes at one second or more each last at least about four minutes
                    // before the interval slows to 3000 ms.
                    if (pollCount < 240) {
                        statusText.text = "Войдите в DravaNex. Ждём создание сессии…"
                        scheduleNextPoll(1000)
                    } else {
                        statusText.text = "Не удалось получить DravaNex session. Обновите страницу и попробуйте ещё раз."
                        scheduleNextPoll(3000)
                    }
                }
            }
        }
    }

    /**
     * Removing before posting keeps at most one pass pending, even when several callers schedule.
     */
    private fun scheduleNextPoll(delayMs: Long) {
        handler.removeCallbacks(tokenPoll)
        handler.postDelayed(tokenPoll, delayMs)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        webView = findViewById(R.id.loginWebView)
        statusText = findViewById(R.id.loginStatus)

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.settings.javaScriptEnabled = true
        // DOM storage must be enabled, or the localStorage read in tokenPoll has nothing to find.
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.userAgentString = webView.settings.userAgentString + " DravaNexAndroid/0.3.1"
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Each finished page load restarts the token-less count and starts polling after
                // 300 ms, using the same remove-then-post pattern.
                pollCount = 0
                handler.removeCallbacks(tokenPoll)
                handler.postDelayed(tokenPoll, 300)
            }
        }
        webView.loadUrl(BuildConfig.DRAVANEX_LOGIN_URL)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Polling restarts on every resume, because onPause cancels the pending pass.
        scheduleNextPoll(400)
    }

    override fun onPause() {
        // Cleared as well as cancelled, because callbacks still in flight may reschedule after
        // this point.
        resumed = false
        handler.removeCallbacks(tokenPoll)
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tokenPoll)
        super.onDestroy()
    }
}
