/*
 * Wraps the backend's HTTP JSON endpoints for session checks, payments, billing and playlist
 * playback. Every call goes through requestJson (GET with query parameters) or postJson (POST with
 * a JSON body), both of which throw on a non-2xx status and otherwise return the parsed body.
 * Callers then check the "ok" flag and throw IllegalStateException with the server's "error" text
 * or a fixed fallback. Playback runs loadPlaylist, then loadSignedUrls in batches, and joins the
 * two by track key into MediaItems. All calls block on network I/O, so Android requires them to
 * run off the main thread.
 */
package ru.dravanex.app

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object MusicApi {
    /**
     * Base address for the session, playlist and track URL actions; payments and billing each use
     * their own BuildConfig address.
     */
    private val API_URL = BuildConfig.DRAVANEX_API_URL
    /**
     * Maximum number of track keys per track_urls request; for example, 45 keys become requests of
     * 20, 20 and 5.
     */
    private const val BATCH_SIZE = 20

    /**
     * True only when the server answers ok and reports session as true; the access flag is not
     * checked here.
     */
    fun validateSession(token: String): Boolean {
        return getSessionInfo(token).let { it.ok && it.session }
    }

    /**
     * Missing fields fall back to false or empty strings, so a response without "ok" yields
     * ok=false rather than an exception; network and non-2xx errors still throw from requestJson.
     */
    fun getSessionInfo(token: String): SessionInfo {
        val url = Uri.parse(API_URL)
            .buildUpon()
            .appendQueryParameter("action", "session")
            .appendQueryParameter("token", token)
            .build()
            .toString()

        val json = requestJson(url)
        return SessionInfo(
            ok = json.optBoolean("ok", false),
            session = json.optBoolean("session", false),
            access = json.optBoolean("access", false),
            status = json.optString("status", ""),
            email = json.optString("email", ""),
            trialEndsAt = json.optString("trial_ends_at", ""),
            subscriptionUntil = json.optString("subscription_until", "")
        )
    }

    /**
     * Returns the address to open for payment, so a returned string is never blank; it throws when
     * the server reports failure or omits payment_url.
     */
    fun createPayment(token: String): String {
        val payload = JSONObject().apply {
            put("action", "create")
            put("token", token)
        }.toString()
        // The name "payment" only labels the HTTP error message thrown by postJson.
        val json = postJson(BuildConfig.DRAVANEX_PAYMENTS_API_URL, payload, "payment")
        if (!json.optBoolean("ok", false)) {
            throw IllegalStateException(json.optString("error", "Не удалось создать платёж"))
        }
        val paymentUrl = json.optString("payment_url", "")
        if (paymentUrl.isBlank()) {
            throw IllegalStateException("Robokassa не вернула ссылку на оплату")
        }
        return paymentUrl
    }

    /**
     * Returns null while no billing profile is on file for the session.
     */
    fun getBillingProfile(token: String): JSONObject? =
        requestBilling("profile", token).optJSONObject("profile")

    /**
     * Throws through checkBilling unless the server answers with ok=true.
     */
    fun saveBillingProfile(token: String, profile: JSONObject) {
        postBilling(JSONObject().put("action", "save_profile").put("token", token).put("profile", profile))
    }

    /**
     * The backend refuses while no billing profile is on file, and the error says so.
     */
    fun createInvoice(token: String) {
        postBilling(JSONObject().put("action", "create_invoice").put("token", token))
    }

    /**
     * A missing invoices array gives an empty list, while a non-object element makes getJSONObject
     * throw. Absent fields default to empty strings or 0 kopecks.
     */
    fun getInvoices(token: String): List<InvoiceInfo> {
        val array = requestBilling("invoices", token).optJSONArray("invoices") ?: return emptyList()
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            InvoiceInfo(
                invoiceNumber = item.optString("invoice_number", ""),
                amountKopecks = item.optLong("amount_kopecks", 0),
                status = item.optString("status", ""),
                issuedAt = item.optString("issued_at", ""),
                dueAt = item.optString("due_at", "")
            )
        }
    }

    /**
     * Sends a GET to the billing address with the action and token as query parameters; the
     * returned object has already passed the ok check.
     */
    private fun requestBilling(action: String, token: String): JSONObject {
        val url = Uri.parse(BuildConfig.DRAVANEX_BILLING_API_URL)
            .buildUpon()
            .appendQueryParameter("action", action)
            .appendQueryParameter("token", token)
            .build()
            .toString()
        return checkBilling(requestJson(url))
    }

    private fun postBilling(payload: JSONObject) =
        checkBilling(postJson(BuildConfig.DRAVANEX_BILLING_API_URL, payload.toString(), "billing"))

    /**
     * Shared ok check for every billing call; it returns the same object so callers can read
     * further fields from it.
     */
    private fun checkBilling(json: JSONObject): JSONObject {
        if (!json.optBoolean("ok", false)) {
            throw IllegalStateException(json.optString("error", "Биллинг не ответил"))
        }
        return json
    }

    /**
     * Non-2xx statuses throw with the response body in the message, as in [requestJson].
     */
    private fun postJson(address: String, payload: String, name: String): JSONObject {
        val url = URL(address)
        // Allows 15 s to connect and 30 s per read; caching is off, so each call reaches the
        // server.
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }

        try {
            // Writing the body before reading responseCode sends the request, and use closes the
            // stream before the response is read.
            connection.outputStream.use { out ->
                out.write(payload.toByteArray(Charsets.UTF_8))
            }

            val status = connection.responseCode
            // On failure the body comes from errorStream, so the server's error text can go into
            // the exception message.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                .bufferedReader()
                .use { it.readText() }
            if (status !in 200..299) {
                throw IllegalStateException("DravaNex $name HTTP $status: $body")
            }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keys without a signed URL are dropped, so the result can be shorter than the playlist, and
     * the order follows the playlist. An empty playlist returns before any URL request is made.
     */
    fun loadPlaylistMediaItems(token: String, playlist: String): List<MediaItem> {
        val tracks = loadPlaylist(token, playlist)
        if (tracks.isEmpty()) return emptyList()

        val urls = loadSignedUrls(token, tracks.map { it.key })
        return tracks.mapNotNull { track ->
            val signedUrl = urls[track.key] ?: return@mapNotNull null
            MediaItem.Builder()
                .setMediaId(track.key)
                .setUri(signedUrl)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(track.title)
                        .setArtist(track.artist)
                        .setAlbumTitle(
                            when (playlist.lowercase(Locale.ROOT)) {
                                "discohouse" -> "Disco House"
                                "premiumhouse" -> "Premium House"
                                "day" -> "День"
                                "evening" -> "Вечер"
                                "morning" -> "Утро"
                                else -> "DravaNex"
                            }
                        )
                        .build()
                )
                .build()
        }
    }

    /**
     * Throws when ok is not true. A missing tracks array counts as an empty playlist, while an
     * entry without "key" makes getString throw.
     */
    private fun loadPlaylist(token: String, playlist: String): List<TrackInfo> {
        val url = Uri.parse(API_URL)
            .buildUpon()
            .appendQueryParameter("action", "playlist")
            .appendQueryParameter("playlist", playlist)
            .appendQueryParameter("token", token)
            .build()
            .toString()

        val json = requestJson(url)
        if (!json.optBoolean("ok", false)) {
            throw IllegalStateException(json.optString("error", "API не вернул плейлист"))
        }

        val array = json.optJSONArray("tracks") ?: return emptyList()
        val tracks = ArrayList<TrackInfo>(array.length())
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            tracks.add(
                TrackInfo(
                    key = item.getString("key"),
                    title = item.optString("title", "DravaNex"),
                    artist = item.optString("artist", "DravaNex")
                )
            )
        }
        return tracks
    }

    private fun loadSignedUrls(token: String, trackKeys: List<String>): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        // Keys are joined with "|" into one query parameter per batch. Any failed batch throws and
        // discards the URLs already collected.
        trackKeys.chunked(BATCH_SIZE).forEach { batch ->
            val url = Uri.parse(API_URL)
                .buildUpon()
                .appendQueryParameter("action", "track_urls")
                .appendQueryParameter("tracks", batch.joinToString("|"))
                .appendQueryParameter("token", token)
                .build()
                .toString()

            val json = requestJson(url)
            if (!json.optBoolean("ok", false)) {
                throw IllegalStateException(json.optString("error", "Не удалось получить ссылки на треки"))
            }

            // Unlike the tracks array in loadPlaylist, a missing urls array is treated as an error
            // here.
            val urls = json.optJSONArray("urls") ?: throw IllegalStateException("API не вернул urls")
            for (i in 0 until urls.length()) {
                val item = urls.getJSONObject(i)
                val track = item.optString("track")
                val signedUrl = item.optString("url")
                // Entries with a blank track or url are skipped, and for a duplicate track key the
                // last URL wins.
                if (track.isNotBlank() && signedUrl.isNotBlank()) {
                    result[track] = signedUrl
                }
            }
        }
        return result
    }

    /**
     * Sends no request body and uses the same timeouts and status handling as postJson.
     */
    private fun requestJson(url: String): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }

        try {
            val status = connection.responseCode
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                .bufferedReader()
                .use { it.readText() }
            if (status !in 200..299) {
                throw IllegalStateException("DravaNex API HTTP $status: $body")
            }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }
}
