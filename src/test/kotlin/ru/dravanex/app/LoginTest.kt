package ru.dravanex.app

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun confirmedTokenIsSavedAndOthersKeepItWaiting() {
        Backend.start()
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        val webView = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.loginWebView))
        val status = activity.findViewById<TextView>(R.id.loginStatus)
        assertEquals("${Backend.start().baseUrl}/login", webView.lastLoadedUrl)

        // The page answers each poll with what its localStorage holds, JSON-encoded.
        fun pageAnswers(raw: String, afterMs: Long) {
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(afterMs))
            assertTrue(webView.lastEvaluatedJavascript.contains("dravanex_session_token"))
            webView.lastEvaluatedJavascriptCallback.onReceiveValue(raw)
        }

        pageAnswers("\"sess_42\"", 400)
        assertEquals("Войдите в DravaNex. Ждём создание сессии…", status.text.toString())
        pageAnswers("\"m4_unknown\"", 1000)
        waitFor { status.text.startsWith("Подготавливаем") }
        assertEquals("Подготавливаем DravaNex… попытка 1", status.text.toString())
        // Nothing is stored for a token the backend does not confirm.
        assertEquals("", SessionStore.getToken(activity))
        assertFalse(activity.isFinishing)

        pageAnswers("\"m4_trial\"", 1200)
        waitFor { activity.isFinishing }
        assertEquals("m4_trial", SessionStore.getToken(RuntimeEnvironment.getApplication()))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
