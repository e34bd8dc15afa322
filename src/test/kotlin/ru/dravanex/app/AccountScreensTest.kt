package ru.dravanex.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        Backend.start()
    }

    /** Opens [screen] with [token] saved ("" for none) and waits until its status has loaded. */
    private fun <T : Activity> open(screen: Class<T>, token: String): T {
        SessionStore.saveToken(app, token)
        val activity = Robolectric.buildActivity(screen).setup().get()
        // Used here only for the cabinet and subscription screens, which both have this badge.
        waitFor { activity.text(R.id.subscriptionBadge) != "● ПРОВЕРЯЕМ" }
        return activity
    }

    /** Counts the requests to the API while [block] runs; with [unreachable] each is cut off unanswered. */
    private fun apiRequests(unreachable: Boolean = false, block: () -> Unit): Int {
        var count = 0
        intercepting("/api", { exchange -> count++; if (unreachable) exchange.close(); unreachable }, block)
        return count
    }

    @Test
    fun cabinetShowsEachState() {
        // token to badge, status, access and date
        val states = listOf(
            "m4_unknown" to listOf("● СЕССИЯ ИСТЕКЛА", "Нужно войти снова", "Нет доступа", "—"),
            "m4_trial" to listOf("● ПРОБНЫЙ ПЕРИОД", "Пробный доступ", "TRIAL", "31.12.2099"),
            "m4_active" to listOf("● АКТИВНА", "Доступ до 31.12.2099", "ACTIVE", "31.12.2099"),
            "m4_lifetime" to listOf("● АКТИВНА", "Доступ активен", "ACTIVE", "—"),
            "m4_expired" to listOf("● ДОСТУП ЗАКОНЧЕН", "Подписка не активна", "EXPIRED", "—")
        )
        val ids = listOf(R.id.subscriptionBadge, R.id.subscriptionStatus, R.id.accessStatusValue, R.id.subscriptionUntilValue)
        for ((token, expected) in states) {
            val cabinet = open(CabinetActivity::class.java, token)
            // The token is the assertion message, so a failing row names its state.
            assertEquals(token, expected, ids.map { cabinet.text(it) })
        }
        assertEquals("Полный доступ к DravaNex открыт до 31.12.2099.", open(CabinetActivity::class.java, "m4_trial").text(R.id.subscriptionNote))

        // A blank token must give the sign-in row with no request at all, so the count must be 0.
        assertEquals(0, apiRequests {
            val cabinet = open(CabinetActivity::class.java, "")
            assertEquals(listOf("● НУЖЕН ВХОД", "Требуется авторизация", "Нет сессии", "—"), ids.map { cabinet.text(it) })
        })
        // The count is not checked here; only the error row matters.
        apiRequests(unreachable = true) {
            val cabinet = open(CabinetActivity::class.java, "m4_trial")
            assertEquals(listOf("● ОШИБКА", "Не удалось проверить доступ", "Ошибка", "—"), ids.map { cabinet.text(it) })
        }
    }

    @Test
    fun subscriptionShowsEachStateAndRenewOnlyWhenEnded() {
        // token to badge, title, date line and whether renew shows
        val states = listOf(
            "m4_unknown" to listOf("● СЕССИЯ ИСТЕКЛА", "Нужно войти снова", "Действует до: —", false),
            "m4_trial" to listOf("● ПРОБНЫЙ ПЕРИОД", "Пробный доступ", "Действует до: 31.12.2099", false),
            "m4_active" to listOf("● АКТИВНА", "Подписка активна", "Действует до: 31.12.2099", false),
            "m4_lifetime" to listOf("● АКТИВНА", "Подписка активна", "Действует до: —", false),
            "m4_expired" to listOf("● ДОСТУП ЗАКОНЧЕН", "Подписка не активна", "Действует до: —", true)
        )
        // The fourth value is whether the renew button is visible, which is true only in the
        // expired row of the table.
        fun shown(screen: Activity) = listOf(
            screen.text(R.id.subscriptionBadge), screen.text(R.id.subscriptionTitle), screen.text(R.id.subscriptionUntil),
            screen.findViewById<Button>(R.id.renewButton).visibility == View.VISIBLE
        )
        for ((token, expected) in states) {
            assertEquals(token, expected, shown(open(SubscriptionActivity::class.java, token)))
        }
        assertEquals(0, apiRequests {
            assertEquals(listOf("● НУЖЕН ВХОД", "Требуется авторизация", "Действует до: —", false), shown(open(SubscriptionActivity::class.java, "")))
        })
        apiRequests(unreachable = true) {
            assertEquals(listOf("● ОШИБКА", "Не удалось проверить доступ", "Действует до: —", false), shown(open(SubscriptionActivity::class.java, "m4_trial")))
        }
    }

    @Test
    fun renewOpensThePaymentPage() {
        val screen = open(SubscriptionActivity::class.java, "m4_expired")
        val renew = screen.findViewById<Button>(R.id.renewButton)
        renew.performClick()
        // Checked before the looper runs: the click disables the button and relabels it at once,
        // and waitFor then lets the request finish.
        assertFalse(renew.isEnabled)
        assertEquals("Переходим к оплате…", renew.text.toString())
        waitFor { renew.isEnabled }
        assertEquals("Продлить доступ", renew.text.toString())
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${Backend.start().baseUrl}/pay?token=m4_expired", page.dataString)

        SessionStore.saveToken(app, "m4_unknown")
        renew.performClick()
        waitFor { renew.isEnabled }
        assertEquals("Не удалось открыть оплату", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)

        // With no token the toast appears without waiting and the button stays enabled, since no
        // request is made.
        SessionStore.clear(app)
        renew.performClick()
        assertEquals("Сначала войдите в DravaNex", ShadowToast.getTextOfLatestToast())
        assertTrue(renew.isEnabled)
    }

    @Test
    fun everyTabOpensItsScreen() {
        SessionStore.saveToken(app, "m4_trial")
        val tabs = mapOf(
            R.id.navCabinet to CabinetActivity::class.java,
            R.id.navPlaylists to PlaylistsActivity::class.java,
            R.id.navPlayer to MainActivity::class.java,
            R.id.navSubscription to SubscriptionActivity::class.java,
            R.id.navDocuments to DocumentsActivity::class.java
        )
        // Each screen, DocumentsActivity included, is built signed in with "m4_trial".
        for (screen in tabs.values) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            for ((id, target) in tabs) {
                // The player has no tab of its own.
                val tab = activity.findViewById<TextView>(id) ?: continue
                tab.performClick()
                val started = shadowOf(activity).nextStartedActivity
                // A screen's own tab must start nothing, hence the expected null.
                // nextStartedActivity removes the intent it returns, so each check sees only the
                // latest click's start.
                assertEquals("${screen.simpleName} $id", if (target == screen) null else target.name, started?.component?.className)
            }
        }
    }
}
