package ru.dravanex.app

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpExchange
import org.robolectric.Shadows.shadowOf
import ru.dravanex.stub.StubBackend
import java.io.File

/** The backend stand-in with its sample data, started once and asked for before any app code runs. */
object Backend {
    private val stub by lazy { StubBackend(File("stubs/backend/sample.json")).start() }

    fun start() = stub
}

/** What the text view [id] of a screen shows. */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Runs the main looper until [done] holds, while the app's background requests finish. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(10)
    }
}

/** Runs [block] while [answer] sees each request to the stand-in's [path] first and answers those for which it returns true. */
fun intercepting(path: String, answer: (HttpExchange) -> Boolean, block: () -> Unit) {
    val filter = object : Filter() {
        override fun description() = "test interception"
        override fun doFilter(exchange: HttpExchange, chain: Chain) {
            if (!answer(exchange)) chain.doFilter(exchange)
        }
    }
    val filters = Backend.start().contexts.getValue(path).filters
    filters.add(filter)
    try {
        block()
    } finally {
        filters.remove(filter)
    }
}
