package com.ellerel.app.dns

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Locale

/**
 * Helpers for plain DNS over UDP sent on caller-protected sockets.
 */
object LocalDnsQuery {

    private val hedgeWorkers = java.util.concurrent.ThreadPoolExecutor(
        0, 16,
        30L, java.util.concurrent.TimeUnit.SECONDS,
        java.util.concurrent.SynchronousQueue(),
        java.util.concurrent.ThreadFactory { r -> Thread(r, "dns-hedge").apply { isDaemon = true } }
    )

    /** DNS messages are capped at 64 KiB. */
    private const val MESSAGE_CAP = 65535

    /**
     * One DNS-over-UDP exchange with [server] on port 53.
     *
     * Any I/O error, timeout or response shorter than a DNS header returns null.
     */
    fun exchange(
        server: String,
        payload: ByteArray,
        timeoutMs: Int,
        protect: (DatagramSocket) -> Unit = {},
        onTimeout: ((server: String, ms: Int) -> Unit)? = null,
    ): ByteArray? {
        val socket = DatagramSocket()
        val t0 = System.nanoTime()
        try {
            protect(socket)
            socket.soTimeout = timeoutMs.coerceAtLeast(1)
            val addr = InetAddress.getByName(server)
            socket.connect(addr, 53)
            socket.send(DatagramPacket(payload, payload.size, addr, 53))

            val buf = ByteArray(MESSAGE_CAP)
            val pkt = DatagramPacket(buf, buf.size)
            socket.receive(pkt)
            if (pkt.length < 12) return null
            return buf.copyOf(pkt.length)
        } catch (_: SocketTimeoutException) {
            onTimeout?.invoke(server, ((System.nanoTime() - t0) / 1_000_000L).toInt())
            return null
        } catch (_: Exception) {
            return null
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Cancellable variant of [exchangeFirst]. [onCancel] receives a closer for
     * each socket; once a closer has been invoked, that socket is closed and
     * any further socket is refused with an [java.io.IOException].
     */
    fun exchangeFirstCancellable(
        servers: List<String>,
        payload: ByteArray,
        timeoutMs: Int,
        id: Int,
        protect: (DatagramSocket) -> Unit,
        onCancel: (close: () -> Unit) -> Unit,
        onTimeout: ((server: String, ms: Int) -> Unit)? = null,
    ): ByteArray? {
        // Set once a closer handed to onCancel runs; later sockets are refused.
        var cancelled = false
        return exchangeFirst(servers, payload, timeoutMs, id, { socket ->
            onCancel {
                cancelled = true
                runCatching { socket.close() }
            }
            if (cancelled) throw java.io.IOException("cancelled")
            protect(socket)
        }, onTimeout)?.first
    }

    /**
     * Send [payload] (a DNS query whose transaction ID bytes are at offset 0..1)
     * to [servers] IN ORDER, returning the first response that:
     *   - arrives within [timeoutMs] total wall-clock
     *   - has its response ID matching the expected [id] (first two bytes BE)
     *
     * Returns null if no server answers in time or every socket timed out.
     */
    fun exchangeFirst(
        servers: List<String>,
        payload: ByteArray,
        timeoutMs: Int,
        id: Int,
        protect: (DatagramSocket) -> Unit = {},
        onTimeout: ((server: String, ms: Int) -> Unit)? = null,
    ): Pair<ByteArray, Int>? =
        exchangeFirstFrom(servers, payload, timeoutMs, id, protect, onTimeout)
            ?.let { it.first to it.third }

    /**
     * [exchangeFirst] that also names WHICH server answered.
     */
    fun exchangeFirstFrom(
        servers: List<String>,
        payload: ByteArray,
        timeoutMs: Int,
        id: Int,
        protect: (DatagramSocket) -> Unit = {},
        onTimeout: ((server: String, ms: Int) -> Unit)? = null,
    ): Triple<ByteArray, String, Int>? {
        val t0 = System.nanoTime()
        // Milliseconds elapsed since the call started; bounds the whole loop.
        fun spent(): Long = (System.nanoTime() - t0) / 1_000_000L
        for (server in servers) {
            val remainingMs = timeoutMs - spent().toInt()
            if (remainingMs <= 0) return null
            val bytes = exchange(server, payload, remainingMs, protect, onTimeout) ?: continue
            val afterMs = spent().toInt()
            if (afterMs >= timeoutMs) return null
            if (bytes.size >= 2) {
                val responseId = (bytes[0].toInt() and 0xFF shl 8) or
                                 (bytes[1].toInt() and 0xFF)
                if (responseId != id) continue
            }
            return Triple(bytes, server, afterMs)
        }
        return null
    }

    /**
     * Races [primary] (tried in order via [exchanger]) against a single
     * [hedge] server, both started at once. The first non-null answer wins;
     * without a [hedge] only [primary] is tried on the calling thread.
     */
    fun exchangeHedged(
        primary: List<String>,
        hedge: String?,
        payload: ByteArray,
        timeoutMs: Int,
        id: Int,
        protect: (DatagramSocket) -> Unit = {},
        onTimeout: ((server: String, ms: Int) -> Unit)? = null,
        exchanger: (
            servers: List<String>,
            protect: (DatagramSocket) -> Unit,
            onTimeout: ((server: String, ms: Int) -> Unit)?,
        ) -> Triple<ByteArray, String, Int>? = { servers, guard, cb ->
            exchangeFirstFrom(servers, payload, timeoutMs, id, guard, cb)
        },
    ): Triple<ByteArray, String, Int>? {
        if (hedge == null) return exchanger(primary, protect, onTimeout)
        val done = java.util.concurrent.CountDownLatch(1)
        val result = java.util.concurrent.atomic.AtomicReference<Triple<ByteArray, String, Int>?>(null)
        val alive = java.util.concurrent.atomic.AtomicInteger(2)
        // Sockets from both lanes are recorded for closing; once the latch
        // has fired, new sockets are refused.
        val cancels = java.util.concurrent.ConcurrentLinkedQueue<() -> Unit>()
        fun register(socket: DatagramSocket) {
            cancels += { runCatching { socket.close() } }
            if (done.count == 0L) throw java.io.IOException("hedge_done")
            protect(socket)
        }
        // The primary lane reports timeouts; the single hedge lane does not.
        // Both run on the shared bounded executor and settle through finish.
        val attempts = listOf(
            primary to onTimeout,
            listOf(hedge) to null,
        )
        for ((servers, cb) in attempts) {
            try {
                hedgeWorkers.execute {
                    val r = runCatching { exchanger(servers, ::register, cb) }.getOrNull()
                    finish(result, done, alive, r)
                }
            } catch (_: java.util.concurrent.RejectedExecutionException) {
                finish(result, done, alive, null)
            }
        }
        runCatching { done.await(timeoutMs.toLong() + 100, java.util.concurrent.TimeUnit.MILLISECONDS) }
        // Close every socket either lane opened so blocked stragglers return.
        for (cancel in cancels) cancel()
        return result.get()
    }

    private fun finish(
        result: java.util.concurrent.atomic.AtomicReference<Triple<ByteArray, String, Int>?>,
        done: java.util.concurrent.CountDownLatch,
        alive: java.util.concurrent.atomic.AtomicInteger,
        value: Triple<ByteArray, String, Int>?,
    ) {
        if (value != null && result.compareAndSet(null, value)) { done.countDown(); return }
        if (alive.decrementAndGet() == 0) done.countDown()
    }

    // ── Wire format ─────────────────────────────────────────────────────

    /**
     * Lowercase, split on '.', drop empty labels. [wireLabels]("A.b.") =
     * ["a","b"].
     */
    internal fun wireLabels(name: String): List<String> =
        name.trim().trimEnd('.').lowercase(Locale.US)
            .split('.')
            .filter { it.isNotEmpty() }

    /**
     * Build a minimal RFC 1035 A / IN query for [name]:
     *   - 12-byte header (ID, flags RD=1, qdcount=1, other counts=0)
     *   - qname = length-prefixed labels + 0x00 root
     *   - qtype=A (1), qclass=IN (1)
     *
     * Not a general-purpose encoder (no EDNS, no QDCOUNT>1).
     */
    fun queryA(name: String, id: Int): ByteArray {
        val labels = wireLabels(name)
        val nameBytes = ArrayList<Byte>()
        for (label in labels) {
            val labelBytes = label.toByteArray(Charsets.US_ASCII)
            nameBytes.add(labelBytes.size.toByte())
            for (b in labelBytes) nameBytes.add(b)
        }
        nameBytes.add(0)
        val payload = ByteArray(12 + nameBytes.size + 4)
        payload[0] = (id shr 8).toByte()
        payload[1] = (id and 0xFF).toByte()
        payload[2] = 0x01
        payload[5] = 0x01
        var o = 12
        for (b in nameBytes) payload[o++] = b
        payload[o++] = 0x00
        payload[o++] = 0x01
        payload[o++] = 0x00
        payload[o++] = 0x01
        return payload
    }
}
