package ru.dravanex.app

import com.sun.net.httpserver.HttpExchange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MusicApiTest {
    @Before
    fun backend() {
        Backend.start()
    }

    /**
     * The call must throw IllegalStateException, whose message is returned. A call that returns
     * normally raises AssertionError, which this catch does not take, so the test fails.
     */
    private fun failure(call: () -> Unit): String =
        try {
            call()
            throw AssertionError("no exception")
        } catch (error: IllegalStateException) {
            error.message.orEmpty()
        }

    @Test
    fun sessionFieldsAndValidation() {
        assertEquals(
            SessionInfo(true, true, true, "ACTIVE", "active@dravanex.test", "2026-01-01", "2099-12-31T00:00:00"),
            MusicApi.getSessionInfo("m4_active")
        )
        // The lifetime session has no email and no dates, so those fields come back empty.
        assertEquals(SessionInfo(true, true, true, "ACTIVE", "", "", ""), MusicApi.getSessionInfo("m4_lifetime"))
        assertEquals(SessionInfo(true, false, false, "", "", "", ""), MusicApi.getSessionInfo("m4_unknown"))
        assertTrue(MusicApi.validateSession("m4_expired"))
        assertFalse(MusicApi.validateSession("m4_unknown"))
    }

    @Test
    fun longPlaylistIsFetchedInBatchesAndKeepsOrder() {
        val items = MusicApi.loadPlaylistMediaItems("m4_trial", "day")
        // 22 tracks, of which day06 has no audio and so no URL.
        val expected = (1..22).filter { it != 6 }.map { "day%02d".format(it) }
        assertEquals(expected, items.map { it.mediaId })
        assertEquals("День", items.first().mediaMetadata.albumTitle)
        assertEquals("Daylight 22", items.last().mediaMetadata.title)
    }

    @Test
    fun errorPaths() {
        assertTrue(failure { MusicApi.getSessionInfo("") }.let { it.contains("HTTP 400") && it.contains("token is required") })
        assertEquals("Доступ закончился", failure { MusicApi.loadPlaylistMediaItems("m4_expired", "day") })

        // A backend that answers the URL request without its urls array.
        val noUrls = { exchange: HttpExchange ->
            exchange.requestURI.query.contains("action=track_urls").also {
                if (it) {
                    exchange.sendResponseHeaders(200, 11)
                    exchange.responseBody.use { out -> out.write("{\"ok\":true}".toByteArray()) }
                }
            }
        }
        intercepting("/api", noUrls) {
            assertEquals("API не вернул urls", failure { MusicApi.loadPlaylistMediaItems("m4_trial", "morning") })
        }
    }

    @Test
    fun paymentUrlAndRefusal() {
        val url = MusicApi.createPayment("m4_expired")
        assertEquals("${Backend.start().baseUrl}/pay?token=m4_expired", url)
        assertTrue(URL(url).readText().contains("199.00 ₽"))
        assertEquals("Сессия не найдена", failure { MusicApi.createPayment("m4_unknown") })
    }
}
