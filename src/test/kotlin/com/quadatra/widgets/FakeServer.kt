package com.quadatra.widgets

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * A widgets server double on this machine for one test: each route ("GET /v1/widgets") answers what the
 * test sets; every request is kept as "METHOD /path?query" with its body and headers.
 */
class FakeServer : AutoCloseable {
    class Request(val line: String, val body: String, val auth: String?)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, (Request) -> Pair<Int, String>>()
    val requests = CopyOnWriteArrayList<Request>()
    val origin: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val uri = ex.requestURI
            val req = Request("${ex.requestMethod} ${uri.path}" + (uri.rawQuery?.let { "?$it" } ?: ""),
                ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst("Authorization"))
            requests.add(req)
            val (code, body) = routes["${ex.requestMethod} ${uri.path}"]?.invoke(req) ?: (404 to "{\"error\":\"not found\"}")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    /** Answers [route] with [code] and what [body] makes of the request. */
    fun on(route: String, code: Int = 200, body: (Request) -> String) {
        routes[route] = { code to body(it) }
    }

    /** The requests whose line starts with [prefix]. */
    fun got(prefix: String) = requests.filter { it.line.startsWith(prefix) }

    /** Pairs the app with this server, as the pairing link does. */
    fun pair(ctx: Context) = Store.pair(ctx, origin, TOKEN)

    override fun close() = http.stop(0)

    companion object {
        const val TOKEN = "test-token"
    }
}
