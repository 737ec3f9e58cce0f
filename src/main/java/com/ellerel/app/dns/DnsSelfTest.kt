package com.ellerel.app.dns

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NativeCore
import com.ellerel.app.mifi.RouterUpstream
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.net.LearnedDns
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.vpn.ElleRelService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Self-test for local (out-of-tunnel) and tunnel DNS.
 *
 * Triggers are merged into one scheduled run. A local run re-selects the
 * active resolver for the current physical network; a tunnel run queries DNS
 * through the tunnel. A failure that persists through one retry raises a
 * [DnsHealth] alert, a success clears it.
 */
object DnsSelfTest {
    private const val TAG = "DnsSelfTest"

    const val DEBOUNCE_MS = 5_000L
    const val PROBE_TIMEOUT_MS = 1_500
    /** Local DNS timeouts trigger at most one re-selection per this interval. */
    const val TIMEOUT_RESELECT_EVERY_MS = 15_000L

    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "dns-selftest").apply { isDaemon = true }
    }
    private val random = SecureRandom()

    @Volatile private var app: Context? = null
    private var pending: ScheduledFuture<*>? = null
    private var pendingLocal = false
    private var pendingTunnel = false

    @Volatile private var lastLocal: JSONObject = JSONObject()
    @Volatile private var lastTunnel: JSONObject = JSONObject()
    @Volatile private var lastTimeoutReselect = 0L

    /** Late dependencies: the tunnel VIP address and whether the tunnel is currently up. */
    @Volatile var tunnelVip: () -> String? = { null }
    @Volatile var tunnelUp: () -> Boolean = { false }

    /** Socket protector applied to every local probe socket. */
    @Volatile var protect: (DatagramSocket) -> Unit = {}

    fun install(context: Context) {
        // Only the first call installs; later calls are ignored so the timeout listener is added
        // once.
        if (app != null) return
        app = context.applicationContext
        LocalDnsPolicy.shared.addTimeoutListener(timeoutListener)
    }

    // ---- triggers ---------------------------------------------------------

    /** Right before the tunnel is dialed: local selection only. */
    fun beforeDial() = trigger("before_dial", local = true, tunnel = false, delayMs = 0)

    /** The tunnel came up. */
    fun onTunnelUp() = trigger("tunnel_up", local = true, tunnel = true, delayMs = 0)

    /** The active network changed; debounced. */
    fun onNetworkChange(reason: String) =
        trigger("network_$reason", local = true, tunnel = true, delayMs = DEBOUNCE_MS)

    /** The tunnel went down: drop any pending self-test. */
    fun onTunnelDown() {
        synchronized(this) {
            pending?.cancel(false)
            pending = null
            pendingLocal = false
            pendingTunnel = false
        }
    }

    /**
     * Rate limit: timeouts at 0 s, 10 s and 16 s trigger re-selection at 0 s and 16 s only.
     */
    private val timeoutListener: (String) -> Unit = { _ ->
        val now = System.currentTimeMillis()
        if (now - lastTimeoutReselect >= TIMEOUT_RESELECT_EVERY_MS) {
            lastTimeoutReselect = now
            trigger("local_timeout", local = true, tunnel = false, delayMs = 0)
        }
    }

    // -----------------------------------------------------------------------

    /** Replaces any pending run; the requested scopes accumulate until the run starts. */
    @Synchronized
    fun trigger(reason: String, local: Boolean, tunnel: Boolean, delayMs: Long) {
        // Rescheduling replaces the pending run, so bursts of triggers collapse into one.
        // cancel(false) never interrupts a run already executing; that run finishes on its own.
        pending?.let { if (!it.isDone) it.cancel(false) }
        // Scopes are OR-ed so a later narrow trigger cannot drop a scope an earlier trigger asked
        // for. Example: network change (local+tunnel), then local_timeout (local only), still runs
        // both.
        pendingLocal = pendingLocal || local
        pendingTunnel = pendingTunnel || tunnel
        // Snapshot the accumulated scopes now; each newer trigger takes a fresh snapshot, so the
        // surviving task always covers every scope requested before it.
        val doLocal = pendingLocal
        val doTunnel = pendingTunnel
        // If scheduling throws, pending becomes null and the accumulated flags stay set for the
        // next trigger.
        pending = runCatching {
            exec.schedule({
                synchronized(this@DnsSelfTest) {
                    // Flags are cleared before probing so triggers arriving during this run
                    // schedule a fresh run instead of being absorbed.
                    pendingLocal = false
                    pendingTunnel = false
                }
                run(reason, doLocal, doTunnel, 0)
            }, delayMs, TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    private fun run(reason: String, local: Boolean, tunnel: Boolean, attempt: Int) {
        val splitOn = SplitRuntime.routeSplitEnabled
        val physical = physical()
        val networkHandle = physical?.first?.networkHandle?.toString() ?: "none"
        var localFailed = false
        var tunnelFailed = false

        if (local && splitOn) {
            // An exception during selection counts as a failure, same as finding no resolver.
            localFailed = !runCatching { selectLocal(reason, physical) }.getOrDefault(false)
        }
        if (tunnel && tunnelUp()) {
            tunnelFailed = !runCatching { probeTunnel(reason) }.getOrDefault(false)
        }

        val ctx = app
        if (local && splitOn && !localFailed) DnsHealth.clear(ctx, "local")
        // tunnelUp() is checked again because the tunnel may have dropped while probing.
        if (tunnel && !tunnelFailed && tunnelUp()) DnsHealth.clear(ctx, "tunnel")

        if (localFailed || tunnelFailed) {
            // The first failure only schedules a retry of the failed scopes; alerts are raised
            // only on attempt 1, so one transient miss never alerts.
            if (attempt == 0) {
                // Retry the failed scopes once before alerting.
                runCatching {
                    // The retry is not stored in pending, so onTunnelDown does not cancel it; the
                    // tunnelUp() checks keep it from probing or alerting a tunnel that is down.
                    exec.schedule({ run("$reason/retry", localFailed, tunnelFailed, 1) }, 5_000, TimeUnit.MILLISECONDS)
                }
            } else {
                if (localFailed && physical != null) {
                    DnsHealth.alert(ctx, "local", networkHandle)
                }
                if (tunnelFailed && tunnelUp()) {
                    DnsHealth.alert(ctx, "tunnel", networkHandle)
                }
            }
        }
    }

    private fun selectLocal(reason: String, physical: Triple<Network, Boolean, List<String>>?): Boolean {
        if (physical == null) {
            log("local_dns_select skipped: no physical network ($reason)")
            // Having no physical network is not a DNS failure, so it returns true and never raises
            // a local alert.
            return true
        }
        val (network, cellular, dns) = physical
        val country = SplitRuntime.country
        val tunnelDns = LocalDnsSelection.tunnelDns
        val key = networkKeyOf(network, cellular, country)
        val remembered = runCatching { LearnedDns.instanceOrNull()?.forKey(key) }.getOrNull().orEmpty()
        val candidates = LocalDnsSelection.candidates(dns, remembered, country, tunnelDns)
        val outcome = LocalDnsSelection.select(
            candidates = candidates,
            reason = reason,
            networkHandle = network.networkHandle,
        ) { server -> probeLocal(server, network) }

        // Remember only a resolver that this network announced itself.
        outcome.active?.takeIf { it in dns }?.let { verified ->
            app?.let { LearnedDns.get(it).recordVerified(key, verified, tunnelDns) }
        }

        lastLocal = JSONObject()
            .put("reason", reason)
            .put("active", outcome.active ?: JSONObject.NULL)
            .put("tried", JSONArray(outcome.tried))
            .put("ms", outcome.elapsedMs)
            .put("cellular", cellular)
            .put("at_ms", System.currentTimeMillis())
        log("local_dns_select reason=$reason active=${outcome.active ?: "none"} " +
            "tried=${outcome.tried.size} ms=${outcome.elapsedMs}")
        return outcome.active != null
    }

    /** A raw UDP A query to [server], protected from the tunnel and bound to
     *  [network] when one is given. True only for a valid answer. */
    fun probeLocal(server: String, network: Network?, name: String = "www.qq.com", timeoutMs: Int = PROBE_TIMEOUT_MS): Boolean {
        // A random 16-bit transaction id lets validAnswer reject replies that do not belong to
        // this query.
        val id = random.nextInt(65536)
        val query = LocalDnsQuery.queryA(name, id)
        return runCatching {
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = false
                // Protect failures are swallowed so the probe still runs; an unprotected socket
                // may then be routed into the tunnel.
                runCatching { protect(socket) }
                ElleRelService.instance?.protect(socket)
                // Binding pins the probe to the physical network instead of the default route.
                network?.bindSocket(socket)
                socket.soTimeout = timeoutMs
                // Connecting makes receive accept datagrams only from this server.
                socket.connect(InetSocketAddress(InetAddress.getByName(server), 53))
                socket.send(DatagramPacket(query, query.size))
                val response = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(response)
                // Only the received bytes are validated, not the whole 4096-byte buffer.
                LocalDnsSelection.validAnswer(id, response.data.copyOf(response.length))
            }
        }.getOrDefault(false)
    }

    /**
     * Queries up to two service tunnel-DNS servers (or 1.1.1.1 when none are
     * configured) through the tunnel; passes when any of them answers.
     * Counts as passed while no tunnel address is known.
     */
    private fun probeTunnel(reason: String): Boolean {
        // With no tunnel address there is nothing to query, so this reports success and raises no
        // alert.
        val mux = tunnelVip()?.takeIf { it.isNotBlank() } ?: return true
        val servers = LocalDnsSelection.clean(LocalDnsSelection.serviceTunnelDns).ifEmpty { listOf("1.1.1.1") }
        val start = System.nanoTime()
        // At most two servers are tried, bounding a failing probe to two queries; any() stops at
        // the first answer.
        val ok = servers.take(2).any { server ->
            TunnelDnsProbe.shared.query(mux, server)
        }
        val ms = (System.nanoTime() - start) / 1_000_000
        lastTunnel = JSONObject()
            .put("reason", reason)
            .put("ok", ok)
            .put("ms", ms)
            .put("at_ms", System.currentTimeMillis())
        log("tunnel_dns_selftest reason=$reason ok=$ok ms=$ms")
        return ok
    }

    fun upstreamHandle(): Long? {
        if (!FeatureFlags.mifiEnabled) return null
        return RouterUpstream.preferred?.networkHandle
    }

    /** Per-network key: country-only on cellular, otherwise keyed by the
     *  IPv4 gateway of the default route. */
    private fun networkKeyOf(network: Network, cellular: Boolean, country: String): String {
        if (cellular) return LearnedDns.cellKey(country)
        // Without a context the key is the empty string.
        val context = app ?: return ""
        val gateway = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.getLinkProperties(network)?.routes
                ?.firstOrNull { it.isDefaultRoute && (it.gateway as? Inet4Address)?.isAnyLocalAddress == false }
                ?.gateway?.hostAddress
        }.getOrNull()
        return FallbackDns.networkKey("wifi", country, gateway)
    }

    /**
     * The physical (non-VPN) network with internet: the MIFI upstream or the
     * active network when usable, otherwise Wi-Fi, then cellular, then any
     * other. Returns the network, whether it is cellular, and its IPv4 DNS servers.
     */
    fun physical(): Triple<Network, Boolean, List<String>>? {
        val context = app ?: return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // With MIFI enabled the router upstream is preferred over the system's active network.
        val active = runCatching {
            if (FeatureFlags.mifiEnabled) RouterUpstream.preferred else cm.activeNetwork
        }.getOrNull()
        val picked = runCatching { physicalUsable(cm, active) }.getOrNull()
        if (picked != null) {
            val (network, cap) = picked
            val dns = cm.getLinkProperties(network)?.dnsServers
                ?.filterIsInstance<Inet4Address>()?.mapNotNull { it.hostAddress }.orEmpty()
            return Triple(network, cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR), dns)
        }
        return runCatching {
            val usable = cm.allNetworks.mapNotNull { network ->
                val cap = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                // VPN networks are excluded so the tunnel itself is never chosen as the physical
                // network.
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
                if (!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                network to cap
            }
            // Fallback order: Wi-Fi, then cellular, then whatever usable network is listed first.
            val (network, cap) = usable.firstOrNull { (_, cap) -> cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
                ?: usable.firstOrNull { (_, cap) -> cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }
                ?: usable.firstOrNull()
                ?: return null
            // Only IPv4 resolvers are returned; IPv6 servers are dropped.
            val dns = cm.getLinkProperties(network)?.dnsServers
                ?.filterIsInstance<Inet4Address>()?.mapNotNull { it.hostAddress }.orEmpty()
            Triple(network, cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR), dns)
        }.getOrNull()
    }

    private fun physicalUsable(cm: ConnectivityManager, active: Network?): Pair<Network, NetworkCapabilities>? {
        if (active == null) return null
        val cap = cm.getNetworkCapabilities(active) ?: return null
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null
        if (!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return null
        return active to cap
    }

    /** The diagnostics snapshot: what was selected where, and why. */
    fun statusJson(): JSONObject =
        JSONObject()
            .put("local_active", LocalDnsSelection.active ?: JSONObject.NULL)
            .put("local", lastLocal)
            .put("tunnel", lastTunnel)
            .put("counters", DnsCounters.summary())
            .put("tunnel_cache", TunnelDnsCacheFile.diagnostics(runCatching { NativeCore.statusJson() }.getOrNull()))

    private fun log(line: String) {
        runCatching { Log.i(TAG, line) }
        // The journal event name is the first word of the line, e.g. "local_dns_select".
        runCatching { ConnectionJournal.event("dns_selftest", line.substringBefore(' '), JSONObject().put("line", line)) }
    }
}
