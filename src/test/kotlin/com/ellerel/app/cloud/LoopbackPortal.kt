package com.ellerel.app.cloud

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Test helper: an HTTP server on 127.0.0.1 (free port) that answers each path with the status and
 * body set in [routes] (404 otherwise) and records "METHOD uri", the Authorization and
 * Accept-Language headers and the request body of every call.
 */
class LoopbackPortal : AutoCloseable {
    val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    val calls = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val sent = ex.requestBody.readBytes().decodeToString()
            calls += "${ex.requestMethod} ${ex.requestURI} auth=${ex.requestHeaders.getFirst("Authorization")} " +
                "lang=${ex.requestHeaders.getFirst("Accept-Language")} $sent".trim()
            val (code, body) = routes[ex.requestURI.path] ?: (404 to """{"error":"not found"}""")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
