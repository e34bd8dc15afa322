// Stand-in for the DravaNex backend (API, payments, billing and the sign-in page), which can't be
// had here: a small server on the JDK's HTTP server, bound to 127.0.0.1, that answers from a JSON
// data file read again on every request. It never marks anything paid: a status changes only
// through the data file. Billing profiles and invoices are kept in memory while it runs.
package ru.dravanex.stub

import com.sun.net.httpserver.HttpContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class StubBackend(private val dataFile: File) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val contexts = HashMap<String, HttpContext>()
    private val profiles = ConcurrentHashMap<String, JSONObject>()
    private val invoices = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val invoiceNumber = AtomicInteger()

    init {
        route("/api") { exchange -> api(exchange, query(exchange)) }
        route("/payments") { exchange -> payments(body(exchange)) }
        route("/billing") { exchange ->
            if (exchange.requestMethod == "POST") billingPost(body(exchange)) else billingGet(query(exchange))
        }
        route("/track/") { exchange -> track(exchange.requestURI.path.removePrefix("/track/")) }
        route("/pay") { exchange -> payPage(query(exchange)["token"].orEmpty()) }
        route("/login") { _ -> Reply(200, LOGIN_PAGE.toByteArray(), "text/html; charset=utf-8") }
    }

    /** Starts serving and points the app's BuildConfig URLs here. */
    fun start(): StubBackend {
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("DRAVANEX_API_URL", "$baseUrl/api")
        System.setProperty("DRAVANEX_PAYMENTS_API_URL", "$baseUrl/payments")
        System.setProperty("DRAVANEX_BILLING_API_URL", "$baseUrl/billing")
        System.setProperty("DRAVANEX_LOGIN_URL", "$baseUrl/login")
        return this
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun json(status: Int = 200, vararg fields: Pair<String, Any?>): Reply {
        val json = JSONObject()
        fields.forEach { (name, value) -> json.put(name, value) }
        return Reply(status, json.toString().toByteArray())
    }

    private fun refuse(error: String, status: Int = 200) = json(status, "ok" to false, "error" to error)

    private fun route(path: String, handle: (HttpExchange) -> Reply) {
        contexts[path] = server.createContext(path) { exchange ->
            val reply = runCatching { handle(exchange) }.getOrElse { error -> refuse(error.toString(), 500) }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            // A player that has read the header it needs may hang up early.
            runCatching { exchange.responseBody.write(reply.body) }
            exchange.close()
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun body(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun data() = JSONObject(dataFile.readText())

    private fun session(data: JSONObject, token: String): JSONObject? = data.getJSONObject("sessions").optJSONObject(token)

    /** TRIAL until trial_ends_at, ACTIVE until subscription_until, else EXPIRED; a status in the data file wins. */
    private fun status(session: JSONObject): String {
        val today = LocalDate.now()
        fun lasts(field: String) = session.optString(field).take(10).let { it.isNotEmpty() && !today.isAfter(LocalDate.parse(it)) }
        return session.optString("status").ifEmpty {
            when {
                lasts("trial_ends_at") -> "TRIAL"
                lasts("subscription_until") -> "ACTIVE"
                else -> "EXPIRED"
            }
        }
    }

    private fun hasAccess(session: JSONObject) = status(session) in setOf("TRIAL", "ACTIVE")

    /** Every track of every playlist, by key. */
    private fun tracks(data: JSONObject): Map<String, JSONObject> {
        val playlists = data.getJSONObject("playlists")
        return playlists.keys().asSequence().flatMap { name ->
            val list = playlists.getJSONArray(name)
            (0 until list.length()).map { list.getJSONObject(it) }
        }.associateBy { it.getString("key") }
    }

    private fun api(exchange: HttpExchange, params: Map<String, String>): Reply {
        val token = params["token"].orEmpty()
        if (token.isEmpty()) return refuse("token is required", 400)
        val data = data()
        val session = session(data, token)
        if (params["action"] == "session") {
            if (session == null) return json(200, "ok" to true, "session" to false)
            val fields = mutableListOf<Pair<String, Any?>>(
                "ok" to true, "session" to true, "access" to hasAccess(session), "status" to status(session)
            )
            for (field in listOf("email", "trial_ends_at", "subscription_until")) {
                if (session.has(field)) fields += field to session.getString(field)
            }
            return json(200, *fields.toTypedArray())
        }
        if (session == null) return refuse("Сессия не найдена")
        if (!hasAccess(session)) return refuse("Доступ закончился")
        return when (params["action"]) {
            "playlist" -> {
                val list = data.getJSONObject("playlists").optJSONArray(params["playlist"])
                    ?: return refuse("Плейлист не найден")
                val tracks = JSONArray()
                for (i in 0 until list.length()) {
                    val track = list.getJSONObject(i)
                    tracks.put(JSONObject().put("key", track.getString("key")).put("title", track.optString("title"))
                        .put("artist", track.optString("artist")))
                }
                json(200, "ok" to true, "tracks" to tracks)
            }
            "track_urls" -> {
                val keys = params["tracks"].orEmpty().split("|")
                if (keys.size > 20) return refuse("Не больше 20 треков за запрос", 400)
                val known = tracks(data)
                val urls = JSONArray()
                // Only tracks with a length have audio here, so only they get a URL.
                keys.filter { known[it]?.has("length") == true }.forEach {
                    urls.put(JSONObject().put("track", it).put("url", "$baseUrl/track/$it"))
                }
                json(200, "ok" to true, "urls" to urls)
            }
            else -> refuse("unknown action", 400)
        }
    }

    /** WAV silence of the track's length: 8 kHz, 8-bit, mono. */
    private fun track(key: String): Reply {
        val seconds = tracks(data())[key]?.optInt("length", 0) ?: 0
        if (seconds <= 0) return refuse("Трек не найден", 404)
        val size = seconds * 8000
        val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size)
        repeat(size) { wav.put(0x80.toByte()) }
        return Reply(200, wav.array(), "audio/wav")
    }

    private fun price(data: JSONObject) = data.getLong("month_price_kopecks")

    private fun payments(request: JSONObject): Reply {
        if (request.optString("action") != "create") return refuse("unknown action", 400)
        val token = request.optString("token")
        if (session(data(), token) == null) return refuse("Сессия не найдена")
        return json(200, "ok" to true, "payment_url" to "$baseUrl/pay?token=$token")
    }

    private fun payPage(token: String): Reply {
        val data = data()
        val email = session(data, token)?.optString("email").orEmpty()
        val page = "<html><body><h1>Оплата DravaNex</h1><p>1 месяц доступа для $email: ${rubles(price(data))} ₽.</p>" +
            "<p>Стенд: оплата здесь не проводится.</p></body></html>"
        return Reply(200, page.toByteArray(), "text/html; charset=utf-8")
    }

    private fun rubles(kopecks: Long) = "%d.%02d".format(kopecks / 100, kopecks % 100)

    private fun billingGet(params: Map<String, String>): Reply {
        val token = params["token"].orEmpty()
        if (session(data(), token) == null) return refuse("Сессия не найдена")
        return when (params["action"]) {
            "profile" -> json(200, "ok" to true, "profile" to profiles[token])
            "invoices" -> json(200, "ok" to true, "invoices" to JSONArray(invoices[token].orEmpty()))
            else -> refuse("unknown action", 400)
        }
    }

    private fun billingPost(request: JSONObject): Reply {
        val token = request.optString("token")
        val data = data()
        if (session(data, token) == null) return refuse("Сессия не найдена")
        return when (request.optString("action")) {
            "save_profile" -> {
                profiles[token] = request.getJSONObject("profile")
                json(200, "ok" to true)
            }
            "create_invoice" -> {
                if (!profiles.containsKey(token)) return refuse("Сначала заполните реквизиты плательщика")
                val today = LocalDate.now()
                val invoice = JSONObject()
                    .put("invoice_number", "DN-%05d".format(invoiceNumber.incrementAndGet()))
                    .put("amount_kopecks", price(data))
                    .put("status", "ISSUED")
                    .put("issued_at", today.toString())
                    .put("due_at", today.plusDays(5).toString())
                invoices.getOrPut(token) { mutableListOf() } += invoice
                json(200, "ok" to true, "invoice" to invoice)
            }
            else -> refuse("unknown action", 400)
        }
    }

    companion object {
        /** The sign-in page: the session token typed here is what the app reads from localStorage. */
        private const val LOGIN_PAGE = "<html><body><h1>Вход в DravaNex</h1>" +
            "<form onsubmit=\"localStorage.setItem('dravanex_session_token', t.value); return false\">" +
            "<input id=\"t\" placeholder=\"m4_…\"><button>Войти</button></form></body></html>"
    }
}
