/*
 * Runs a blocking HTTP/1.1 control server on port 18080 on every interface, but only when the mifi
 * feature flag is on. One listener thread binds and accepts in a loop and hands each accepted
 * socket to a bounded worker pool. If binding or accepting fails, it waits three seconds and tries
 * again. Each worker parses one request with DawnMiFiCodec, routes it through DawnMiFiRouter to
 * the actions object, writes one response and closes the connection. start and stop share the
 * running flag and the current listen socket, and stop closes that socket so a blocked accept
 * returns.
 */
package com.ellerel.app.mifi

import android.util.Log

import com.ellerel.app.model.FeatureFlags

import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** HTTP control server listening on all interfaces (:18080). */
class DawnMiFiServer(private val actions: DawnMiFiActions) {
    /**
     * Volatile so that stop, called from another thread, sees the socket the listener thread
     * stored.
     */
    @Volatile private var server: ServerSocket? = null
    private val running = AtomicBoolean(false)

    private val listener = Executors.newSingleThreadExecutor { r -> Thread(r, "dawnmifi-listen").apply { isDaemon = true } }
    /**
     * Four core threads take work first and further connections queue up to 32. Only when the
     * queue is full do extra threads start, up to 8, and beyond that execute throws
     * RejectedExecutionException.
     */
    private val pool = ThreadPoolExecutor(
        4, 8, 30L, TimeUnit.SECONDS,
        ArrayBlockingQueue(32),
        { r -> Thread(r, "dawnmifi-http").apply { isDaemon = true } },
    )

    fun start() {
        if (!FeatureFlags.mifiEnabled) return
        // A second start while running does nothing; after stop, start can run again on the same
        // executors.
        if (!running.compareAndSet(false, true)) return
        listener.execute {
            while (running.get()) {
                try {
                    val ss = ServerSocket()
                    ss.reuseAddress = true
                    ss.bind(InetSocketAddress("0.0.0.0", PORT))
                    server = ss
                    Log.i(TAG, "listen 0.0.0.0:$PORT")
                    while (running.get() && !ss.isClosed) {
                        // Once stop closes the socket, accept throws, which ends this loop and
                        // reaches the finally.
                        val sock = try { ss.accept() } catch (_: Exception) { break }
                        try {
                            pool.execute { serve(sock) }
                        } catch (_: RejectedExecutionException) {
                            // When the pool is saturated, the connection is dropped without any
                            // response.
                            sock.close()
                        }
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "bind/accept: ${t.message}")
                    // Back off before retrying the bind; stop the listener if interrupted
                    try { Thread.sleep(3000) } catch (_: InterruptedException) { return@execute }
                } finally {
                    // Clears the socket on every exit; the outer loop then stops if running is
                    // false, otherwise it binds again.
                    closeListenSocket()
                }
            }
        }
    }

    private fun closeListenSocket() {
        try { server?.close() } catch (_: Exception) {}
        server = null
    }

    fun stop() {
        running.set(false)
        try { server?.close() } catch (_: Exception) {}
    }

    private fun serve(sock: Socket) {
        // An eight-second read timeout keeps a stalled client from holding a worker indefinitely.
        sock.soTimeout = 8000
        try {
            try {
                val peer = sock.inetAddress?.hostAddress.orEmpty()
                val req = DawnMiFiCodec.read(BufferedInputStream(sock.getInputStream()), peer)
                writeResponse(sock, DawnMiFiRouter.dispatch(req, actions))
            } catch (h: MiFiHttpError) {
                try {
                    // Failures while writing the error are ignored because the socket is closed
                    // right after.
                    writeResponse(sock, DawnMiFiResponse.err(h.status, h.message ?: "invalid request"))
                } catch (_: Exception) {}
            } catch (t: Throwable) {
                // Any other failure is only logged, and the client gets no response.
                Log.w(TAG, "serve: ${t.message}")
            }
        } finally {
            try { sock.close() } catch (_: Exception) {}
        }
    }

    private fun writeResponse(sock: Socket, res: DawnMiFiResponse) {
        // Codes not listed keep their number but get the reason "Error".
        val reason = when (res.code) {
            200 -> "OK"; 202 -> "Accepted"; 400 -> "Bad Request"; 401 -> "Unauthorized"
            403 -> "Forbidden"; 404 -> "Not Found"; 409 -> "Conflict"; 413 -> "Payload Too Large"
            429 -> "Too Many Requests"; 431 -> "Request Header Fields Too Large"; 500 -> "Internal Server Error"
            502 -> "Bad Gateway"; else -> "Error"
        }
        // Content-Length counts UTF-8 bytes, so non-ASCII characters in the JSON are counted
        // correctly.
        val body = res.json.toByteArray(Charsets.UTF_8)
        val w = BufferedWriter(
            OutputStreamWriter(
                sock.getOutputStream(),
                StandardCharsets.US_ASCII,
            ),
        )
        w.write("HTTP/1.1 ${res.code} $reason\r\n")
        w.write("Content-Type: ${res.contentType}\r\n")
        // Headers supplied by the response are written before the fixed ones.
        for ((k, v) in res.headers) w.write("$k: $v\r\n")
        w.write("Cache-Control: no-store\r\n")
        w.write("X-Content-Type-Options: nosniff\r\n")
        w.write("Content-Length: ${body.size}\r\n")
        w.write("Connection: close\r\n")
        w.write("\r\n")
        // Flushes the buffered header text before the body bytes go straight to the raw stream;
        // otherwise the body could come out ahead of the headers.
        w.flush()
        sock.getOutputStream().apply { write(body); flush() }
    }

    companion object {
        const val PORT = 18080
        private const val TAG = "DawnMiFi"
    }
}
