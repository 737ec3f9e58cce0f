package com.ellerel.app.dns

import android.util.Log
import com.ellerel.app.split.SplitRuntime
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Backs a DNS query that travels through the tunnel with a direct local lookup, started only once the
 * tunnel answer is overdue ([DELAY_MS]). Whichever completes first wins: a tunnel answer finishes the
 * pending entry, a local answer is delivered to the client. Entries expire after [LIFETIME_MS].
 *
 * Unless an entry was armed with `acceptAny`, a local answer is only delivered when [domestic] accepts it.
 *
 * [cancelAll] and [resendPending] bump the entry generation and cancel in-flight lookups.
 *
 * Timing and the lookup itself are abstracted (see [Clock] / [LocalQuery]) so the logic can be tested
 * without Android.
 */
class DnsLocalFallback(
    private val clock: Clock = Clock.SYSTEM,
    private val query: LocalQuery,
    /** Whether the answer packet is acceptable for a non-priority fallback delivery. */
    private val domestic: (ByteArray) -> Boolean,
    /** Deliver an answer to the client. */
    private val deliver: (Ipv4Dns.Query, ByteArray) -> Unit,
    /** Called after a non-priority fallback answer was delivered. */
    private val onDelivered: (Ipv4Dns.Query, ByteArray) -> Unit = { _, _ -> },
    private val log: (String) -> Unit = { runCatching { Log.i(TAG, it) } },
    /** Max in-flight entries; beyond it [arm] returns false. */
    private val maxEntries: Int = MAX_ENTRIES,
) {
    private val lock = Any()
    private val entries = HashMap<Long, Entry>()
    private var nextToken = 1L
    @Volatile private var closed = false

    interface Clock {
        fun schedule(delayMs: Long, task: () -> Unit): Cancel
        /** Run [task] off the caller's thread, so blocking work does not stall the timer thread. */
        fun run(task: () -> Unit)
        fun close() {}

        companion object {
            /** A new clock with a daemon timer thread and a pool of two daemon worker threads. */
            val SYSTEM: Clock
                get() = ExecutorClock()
        }
    }

    fun interface Cancel { fun cancel() }

    /** Performs the direct lookup. */
    fun interface LocalQuery {
        /** Returns the answer datagram for [query], or null on timeout/error. [onCancel] receives a
         *  function that unblocks the call. */
        fun exchange(query: Ipv4Dns.Query, timeoutMs: Int, onCancel: (() -> Unit) -> Unit): ByteArray?
    }

    private class Entry(val query: Ipv4Dns.Query, val token: Long, val acceptAny: Boolean = false) {
        var fire: Cancel? = null
        var expire: Cancel? = null
        /** True once the delay fired and the local lookup was started. */
        var fired = false
        /** Bumped on every resend; only the current generation attaches or clears [socketCancel]. */
        var gen = 0
        /** Unblocks an in-flight exchange for this entry; invoked on finish and on resend. */
        var socketCancel: (() -> Unit)? = null
        var done = false
    }

    /** Arm the fallback for an in-flight tunnel query. Returns false (and registers nothing) when closed,
     *  when the query is already tracked, or when the table is at [maxEntries].
     *  With [acceptAny] the local answer is delivered without the [domestic] check. */
    fun arm(query: Ipv4Dns.Query, acceptAny: Boolean = false): Boolean {
        // Read without the lock; closed is volatile and only ever set to true.
        if (closed) return false
        val key = key(query.srcPort, query.id)
        val entry = synchronized(lock) {
            if (entries.containsKey(key)) return false
            if (entries.size >= maxEntries) return false
            Entry(query, nextToken++, acceptAny).also { entries[key] = it }
        }
        // Timers are scheduled outside the lock.
        entry.fire = clock.schedule(DELAY_MS) { fire(key, entry) }
        entry.expire = clock.schedule(LIFETIME_MS) { finish(key, entry, "timeout") }
        return true
    }

    /** A tunnel reply arrived for this transaction. */
    fun onTunnelAnswer(clientPort: Int, id: Int): Boolean = onTunnelAnswer(key(clientPort, id))

    /** Finishes the pending entry for [key]. Returns false when none is pending, otherwise whether the
     *  entry had already been completed before the tunnel answer arrived. */
    fun onTunnelAnswer(key: Long): Boolean {
        val entry = synchronized(lock) { entries[key] } ?: return false
        // Read before finish marks the entry done, so true means a local or early answer was
        // already delivered.
        val done = synchronized(lock) { entry.done }
        finish(key, entry, "tunnel") // answered through the tunnel: the fallback is no longer needed
        return done
    }

    /** Deliver [reply] for a still-pending entry right away and mark it done. Returns false when the
     *  entry is unknown or already completed. */
    fun deliverEarly(query: Ipv4Dns.Query, reply: ByteArray): Boolean {
        val key = key(query.srcPort, query.id)
        val entry = synchronized(lock) {
            val e = entries[key] ?: return false
            if (e.done) return false
            // The entry stays in the table until the tunnel answer or expiry, so a late tunnel
            // answer still finds it and reports true.
            e.done = true // deliver exactly once
            e
        }
        entry.fire?.cancel()
        log("dns local_sinkhole_early name=${entry.query.name}")
        deliver(entry.query, reply)
        return true
    }

    /** Finish every pending entry. */
    fun cancelAll(reason: String = "stop") {
        // Iterate a snapshot because finish removes from the map and takes the lock itself.
        for ((k, e) in synchronized(lock) { entries.toMap() }) finish(k, e, reason)
    }

    /** Re-fire every fired, still-outstanding entry, cancelling its in-flight exchange and bumping its
     *  generation first. Unfired entries are left to their timers. Returns the number of re-sent entries. */
    fun resendPending(reason: String): Int {
        val pending = ArrayList<Pair<Long, Entry>>()
        val hanging = ArrayList<() -> Unit>()
        synchronized(lock) {
            for ((k, e) in entries) if (!e.done && e.fired) {
                e.gen++
                e.socketCancel?.let { hanging.add(it) }
                e.socketCancel = null
                pending.add(k to e)
            }
        }
        // Cancel functions run outside the lock, and a throwing one does not stop the others.
        hanging.forEach { cancel -> runCatching { cancel() } }
        // Each fire runs its lookup off the caller's thread.
        for ((k, e) in pending) fire(k, e)
        if (pending.isNotEmpty()) log("dns local_resend n=${pending.size} reason=$reason")
        return pending.size
    }

    fun pendingCount(): Int = synchronized(lock) { entries.size }

    fun shutdown() {
        // Set first so arm rejects new entries while pending ones are finished, then the threads
        // stop.
        closed = true
        cancelAll("shutdown")
        clock.close()
    }

    private fun fire(key: Long, entry: Entry) {
        val gen = synchronized(lock) {
            // The identity check skips a stale timer when the key was finished and re-armed with a
            // new entry.
            if (entries[key] !== entry || entry.done) return
            entry.fired = true
            entry.gen
        }
        // The delay has elapsed: hand the blocking direct lookup to the workers so the timer is free.
        clock.run {
            // Lookup timeout: 1500 ms.
            val answer = runCatching {
                query.exchange(entry.query, 1500) { cancel ->
                    val attached = synchronized(lock) {
                        // The call may report its cancel function after the entry settled or was
                        // resent; the generation check keeps a stale lookup from attaching it.
                        if (entries[key] === entry && !entry.done && entry.gen == gen) {
                            entry.socketCancel = cancel
                            true
                        } else false
                    }
                    // Settled or resent meanwhile: unblock the call right away.
                    if (!attached) cancel()
                }
            }.getOrNull()
            // Settled while the lookup was running: drop the answer.
            synchronized(lock) {
                // Clear only our own handle: after a resend the newer generation may already have
                // attached its own.
                if (entry.gen == gen) entry.socketCancel = null
                if (entries[key] !== entry || entry.done) return@run
            }
            val reply = answer ?: return@run
            // The domestic check runs outside the lock, so the entry is checked again below before
            // it is marked done.
            if (!entry.acceptAny && !domestic(reply)) {
                log("dns discarded_foreign name=${entry.query.name}")
                return@run
            }
            synchronized(lock) {
                // A tunnel answer or finish may have landed while the domestic check ran; exactly
                // one path sets done and delivers.
                if (entries[key] !== entry || entry.done) return@run
                entry.done = true
            }
            log("dns local_fallback name=${entry.query.name}" + if (entry.acceptAny) " foreign_priority=1" else "")
            deliver(entry.query, reply)
            if (!entry.acceptAny) onDelivered(entry.query, reply)
        }
    }

    private fun finish(key: Long, entry: Entry, reason: String) {
        val hanging = synchronized(lock) {
            // Identity check makes finish idempotent: a second call, or one for an entry already
            // replaced under the same key, does nothing.
            if (entries[key] !== entry) return
            entries.remove(key)
            entry.done = true
            entry.socketCancel.also { entry.socketCancel = null }
        }
        entry.fire?.cancel()
        entry.expire?.cancel()
        // Unblock a still-running exchange so its socket does not outlive the entry.
        hanging?.let { runCatching { it() } }
    }

    private class ExecutorClock : Clock {
        private val timer: ScheduledExecutorService = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "dns-fallback-timer").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
        private val worker: Executor = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "dns-fallback").apply { isDaemon = true }
        }
        override fun schedule(delayMs: Long, task: () -> Unit): Cancel {
            // Scheduling after close is rejected; the returned Cancel is then a no-op.
            val future = runCatching { timer.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS) }.getOrNull()
            // false: a timer task already running is not interrupted.
            return Cancel { future?.cancel(false) }
        }
        /**
         * After close the worker rejects the task and it is silently dropped.
         */
        override fun run(task: () -> Unit) { runCatching { worker.execute { task() } } }
        override fun close() {
            timer.shutdownNow()
            (worker as? ExecutorService)?.shutdownNow()
        }
    }

    companion object {
        const val MAX_ENTRIES = 64
        const val DELAY_MS = 1_000L
        /**
         * Equals DELAY_MS plus the 1500 ms lookup timeout: 1000 + 1500 = 2500.
         */
        const val LIFETIME_MS = 2_500L
        const val TAG = "DnsFallback"

        fun eligible(code: Int, split: Boolean, sensitive: Boolean): Boolean =
            split && !sensitive &&
                DnsDecision.parallelLearn(code) && !DnsDecision.backgroundRecheck(code)

        /** Pack (clientPort, id) into the key used for [entries]. */
        fun key(clientPort: Int, id: Int): Long =
            (id and 0xffff).toLong() or (clientPort.toLong() shl 16)

        /**
         * Resolvers to race: [iface] first, then [regionDns], each trimmed, without blank or [exclude]d
         * entries, and each listed once.
         *
         * [country] does not affect the order.
         */
        fun resolverOrder(
            iface: List<String>, regionDns: List<String> = emptyList(), country: String = SplitRuntime.country,
            exclude: Set<String> = emptySet(),
        ): List<String> {
            // The set removes duplicates while keeping the first position.
            val seen = LinkedHashSet<String>()
            // For example ["a ", "b"] plus ["a", ""] gives ["a", "b"].
            for (ip in iface + regionDns) {
                val wire = ip.trim()
                if (wire.isNotEmpty() && wire !in exclude) seen.add(wire)
            }
            return seen.toList()
        }

        /** True for an empty country, "CN" or "AUTO" (case-insensitive). */
        fun isCn(country: String): Boolean {
            val code = country.trim().uppercase(Locale.ROOT)
            // An empty country counts as a match.
            return code.isEmpty() || code == "CN" || code == "AUTO"
        }

        fun backup(country: String): List<String> = emptyList()

        /** Key of an IPv4/UDP packet coming from port 53, built from its destination port and DNS id;
         *  null for anything else. */
        fun responseKey(packet: ByteArray): Long? {
            // 28 bytes is a minimal IPv4 header (20) plus the UDP header (8); the high nibble of
            // byte 0 is the IP version.
            if (packet.size >= 28 && (packet[0].toInt() ushr 4) == 4) {
                val ihl = (packet[0].toInt() and 0xf) * 4
                // Protocol 17 is UDP; ihl + 20 covers the UDP header (8) and the DNS header (12).
                if (packet.size >= ihl + 20 && (packet[9].toInt() and 0xff) == 17) {
                    val srcPort = ((packet[ihl].toInt() and 0xff) shl 8) or (packet[ihl + 1].toInt() and 0xff)
                    if (srcPort != 53) return null
                    val dstPort = ((packet[ihl + 2].toInt() and 0xff) shl 8) or (packet[ihl + 3].toInt() and 0xff)
                    val id = ((packet[ihl + 8].toInt() and 0xff) shl 8) or (packet[ihl + 9].toInt() and 0xff)
                    // A reply goes to the client's source port, so the destination port here
                    // matches the key built from query.srcPort in arm.
                    return key(dstPort, id)
                }
            }
            return null
        }
    }
}
