package com.ellerel.app.dns

import android.util.Log
import com.ellerel.app.net.LearnedDns
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Steers plain DNS queries toward the current network's resolvers. While a recent timeout or network
 * event makes the path suspect, a public resolver is added as a hedge. Listeners are told when held
 * queries may be resent and when a network timeout is counted.
 */
class LocalDnsPolicy(
    /** Monotonic clock (ms), injectable. */
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
    /** Where the rate-limited log lines go; the default swallows any failure from `Log`. */
    private val log: (String) -> Unit = { runCatching { Log.i(TAG, it) } },
    /** The tunnel's DNS servers; these are excluded from every plan. */
    private val tunnelDns: () -> Set<String> = { LocalDnsSelection.tunnelDns },
    /**
     * The active local resolver for the current upstream handle, pinned to the front of the network
     * list. If the handle lookup fails, the lookup is made with no handle.
     */
    private val activeLocal: () -> String? = {
        LocalDnsSelection.activeFor(runCatching { DnsSelfTest.upstreamHandle() }.getOrNull())
    },
    /**
     * Extra resolver candidates, only consulted when the network list is empty.
     * Defaults to the servers known to [LearnedDns]; empty on failure.
     */
    private val extraCandidates: () -> List<String> = {
        runCatching { com.ellerel.app.net.LearnedDns.instanceOrNull()?.servers() ?: emptyList() }.getOrDefault(emptyList())
    },
) {
    private val lock = Any()
    private var netEventAt = NEVER
    private var stalled = false
    private var stallStart = NEVER
    private var stallEnd = NEVER
    /** Last counted network timeout; the hedge stays active while it is fresh. */
    private var lastAppTimeoutAt = NEVER
    /** Last log time per rate-limit key. */
    private val lastLog = HashMap<String, Long>()
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val timeoutListeners = CopyOnWriteArrayList<(String) -> Unit>()

    /** Current time from the injected clock, in ms. */
    fun nowMs(): Long = now()

    /**
     * Whether direct queries get a public hedge: true within [TIMEOUT_WINDOW_MS] of a counted
     * timeout or within [EVENT_WINDOW_MS] of a network event.
     */
    fun hedgeActive(at: Long = now()): Boolean = synchronized(lock) {
        // NEVER must be checked first, since at minus Long.MIN_VALUE overflows. A timeout at 0 is
        // still fresh at 30000 and stale at 30001.
        val staleT = lastAppTimeoutAt == NEVER || at - lastAppTimeoutAt > TIMEOUT_WINDOW_MS
        val staleE = netEventAt == NEVER || at - netEventAt > EVENT_WINDOW_MS
        !(staleT && staleE)
    }

    /** Plan for a direct DNS query, with a public hedge while [hedgeActive]. */
    fun directPlan(network: List<String>, regionDns: List<String>, country: String): Plan {
        val tdns = tunnelDns()
        val net = networkList(network, tdns)
        // With no network servers there is no hedge, and network=false marks the primaries as
        // fallback order.
        if (net.isEmpty()) return Plan(noNetwork(regionDns, country, tdns), null, false)
        if (!hedgeActive()) return Plan(net, null, true)
        // Null when every regional backup is already a primary or a tunnel server. The plan then
        // goes unhedged.
        val hedge = publicHedge(country, net, exclude = tdns) ?: return Plan(net, null, true)
        rateLog("hedge", "local_dns_hedge server=$hedge network=${net.first()}")
        return Plan(net, hedge, true)
    }

    /** Plan for a fallback DNS query; never hedged. */
    fun fallbackPlan(network: List<String>, regionDns: List<String>, country: String): Plan {
        val tdns = tunnelDns()
        val net = networkList(network, tdns)
        if (net.isEmpty()) return Plan(noNetwork(regionDns, country, tdns), null, false)
        return Plan(net, null, true)
    }

    /** This network's DNS servers with tunnel addresses dropped, and the active local resolver pinned to the front. */
    private fun networkList(network: List<String>, ex: Set<String>): List<String> {
        val net = clean(network).filter { it !in ex }
        val active = activeLocal()?.trim()
        if (active.isNullOrEmpty()) return net
        // An active resolver that is also a tunnel server is dropped, and the cleaned list is
        // returned unchanged.
        if (active in ex) return net // never steer toward the tunnel
        // distinct() keeps the first copy, so ["b","a"] with active "a" becomes ["a","b"].
        return (listOf(active) + net).distinct()
    }

    /** Without network DNS: resolver order from the extra candidates and region DNS, tunnel servers excluded. */
    private fun noNetwork(regionDns: List<String>, country: String, ex: Set<String>): List<String> =
        DnsLocalFallback.resolverOrder(clean(extraCandidates()), regionDns, country, exclude = ex).filter { it !in ex }

    /**
     * A network DNS timeout. Timeouts sent during a tunnel stall (or before its recovery) or before
     * the latest network event are ignored; the others refresh the hedge window, are logged and
     * reach the timeout listeners.
     */
    fun onNetworkTimeout(server: String, waitedMs: Int, sentAt: Long) {
        // The hedge window is measured from when the timeout is reported, not from sentAt.
        val cause = synchronized(lock) {
            when {
                // The stall bounds persist after recovery. A query sent at or after stallStart and
                // no later than stallEnd belongs to the stall, even when the timeout is reported
                // later.
                stallStart != NEVER && sentAt >= stallStart && (stalled || sentAt <= stallEnd) -> "stall"
                // Queries sent before the latest network event used the old path, so their
                // timeouts say nothing about the current one.
                netEventAt != NEVER && sentAt < netEventAt -> "recover"
                else -> null.also { lastAppTimeoutAt = now() }
            }
        }
        // Logging and listeners run outside the lock, so a listener may call back into this
        // policy.
        if (cause != null) return
        rateLog("timeout", "local_dns_timeout {\"server\":\"$server\",\"waited_ms\":$waitedMs}")
        timeoutListeners.forEach { runCatching { it(server) } }
    }

    /**
     * Tracks the tunnel's stall state. When a stall ends with a healthy observation, it counts as a
     * network event and `tunnel_recovered` is fired to the resend listeners.
     */
    fun observeTunnel(isStalled: Boolean, healthy: Boolean = !isStalled) {
        val fire = synchronized(lock) {
            val t = now()
            // Only the transition into a stall sets stallStart. Repeated stalled observations keep
            // the original start.
            if (isStalled && !stalled) { stalled = true; stallStart = t; false }
            else if (!isStalled && stalled && healthy) { stalled = false; stallEnd = t; netEventAt = t; true }
            else false
        }
        // Listeners fire outside the lock.
        if (fire) fire("tunnel_recovered")
    }

    /** A network change: refreshes the hedge window and notifies the resend listeners. */
    fun onNetworkEvent(reason: String) {
        synchronized(lock) { netEventAt = now() }
        fire("network_$reason")
    }

    /** Listeners called with the server of each counted timeout. */
    fun addTimeoutListener(l: (String) -> Unit) { timeoutListeners.add(l) }
    fun removeTimeoutListener(l: (String) -> Unit) { timeoutListeners.remove(l) }

    /** Listeners called with the reason whenever held queries may be resent. */
    fun addResendListener(l: (String) -> Unit) { listeners.add(l) }
    fun removeResendListener(l: (String) -> Unit) { listeners.remove(l) }
    // A throwing listener is skipped so the rest still run. The copy-on-write lists let listeners
    // add or remove themselves mid-iteration.
    private fun fire(reason: String) { listeners.forEach { runCatching { it(reason) } } }

    /** A log line fires at most once per [LOG_EVERY_MS] per key. */
    private fun rateLog(key: String, line: String) {
        val t = now()
        val fire = synchronized(lock) {
            val last = lastLog[key]
            // With a line at 0, one at 9999 is dropped and one at 10000 is written.
            if (last != null && t - last < LOG_EVERY_MS) false else { lastLog[key] = t; true }
        }
        if (fire) log(line)
    }

    /** A steering plan: primary servers, an optional hedge server, and whether the primaries came from the network. */
    data class Plan(val primary: List<String>, val hedge: String?, val network: Boolean)

    companion object {
        const val TAG = "LocalDns"

        /** Shared instance with the default wiring. */
        val shared: LocalDnsPolicy = LocalDnsPolicy()

        /** First public backup for the region that is neither in the network list nor excluded. */
        fun publicHedge(country: String, network: List<String>, exclude: Set<String> = emptySet()): String? =
            DnsLocalFallback.backup(country).firstOrNull { it !in network && it !in exclude }

        /**
         * Trims entries, drops blanks, and removes duplicates keeping first-seen order.
         */
        fun clean(list: List<String>): List<String> = list.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

        /** How long after a network event the hedge stays active. */
        const val EVENT_WINDOW_MS = 10_000L
        /** How long after a counted timeout the hedge stays active. */
        const val TIMEOUT_WINDOW_MS = 30_000L

        /** Per-key log rate limit. */
        const val LOG_EVERY_MS = 10_000L

        /**
         * Sentinel meaning "not yet happened". Every time comparison checks for it first.
         */
        private const val NEVER = Long.MIN_VALUE
    }
}
