/*
 * Keeps root-installed split routing rules in step with the DNS answers seen by the hotspot and
 * with the physical uplink actually carrying traffic. A single scheduled thread reasserts the
 * guard and DNS rules every five seconds and then reconciles, while record feeds DNS answers into
 * the lease table and reconciles at once. reconcile picks an uplink and builds the rule script. It
 * reruns the whole script only when the script text or the uplink identity changes, and otherwise
 * sends just the lease delta. reset or teardown clears fingerprint, installed and initialized
 * together, so the next pass reinstalls from scratch.
 */
package com.ellerel.app.share

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.ellerel.app.dns.DnsAnswerIps
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.mifi.RouterDnsRules
import com.ellerel.app.mifi.RouterUpstream
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.vpn.ElleRelService
import java.net.Inet4Address
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** Coordinates split policy, DNS answer leases and an actually observed uplink. */
object RouterSplitRouting {
    /**
     * One thread, so periodic passes and onUpstreamChanged passes run one after another and never
     * overlap.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Set once under the lock; any later start call returns early, so only one periodic task is
     * ever scheduled.
     */
    private var started = false
    private var context: Context? = null
    private var initialized = false
    private var upstreamKey = ""
    /**
     * Folded into the uplink identity, so a new tunnel forces a full reinstall even when the
     * interface and gateway are unchanged.
     */
    private val tunGeneration = AtomicLong()
    private val leases = DnsRouteLeases()
    /**
     * Text of the last rule script that applied successfully; empty means no rules are known to be
     * installed.
     */
    @Volatile private var fingerprint = ""
    /**
     * Lease snapshot that the last successful DNS update was computed against; updateDns gets it
     * back as the previous state.
     */
    private var installed: Map<String, DnsRouteLeases.Lease> = emptyMap()
    /**
     * Short code of the latest failure; a successful apply resets it to empty.
     */
    @Volatile var lastError = ""; private set

    @Synchronized
    fun start(ctx: Context) {
        if (!FeatureFlags.mifiEnabled || started) return
        started = true
        context = ctx.applicationContext
        // First run after one second, then five seconds after each pass ends, so a slow root
        // command delays the next pass instead of overlapping it.
        executor.scheduleWithFixedDelay({
            // A thrown exception would cancel the scheduled task and stop all later passes, so
            // failures are caught and only recorded.
            runCatching {
                // Periodically reassert the route guard rules.
                if (RootShell.probe().rooted) RootShell.exec(RouterRouteGuard.heartbeat())
                // Reassert the DNS rules for the current upstream waiting state.
                if (RootShell.probe().rooted) {
                    RootShell.exec(RouterDnsRules.apply(android.os.Process.myUid(), RouterUpstream.waiting))
                }
                // Drop expired DNS state, then repair node routing and split routes.
                DnsRuntime.flushPeriodic()
                RouterNodeRouting.reconcile(ctx)
                reconcile()
            }.onFailure { lastError = "routing_unavailable" }
        }, 1, 5, TimeUnit.SECONDS)
    }

    /**
     * Only bumps the counter; the next reconcile sees a different uplink key and reinstalls the
     * rules.
     */
    fun onTunEstablished() {
        tunGeneration.incrementAndGet()
    }

    fun onUpstreamChanged() {
        if (!started) return
        // Runs on the same executor, so it queues behind any running periodic pass.
        executor.execute { runCatching { context?.let { RouterNodeRouting.reconcile(it) }; reconcile() } }
    }

    /** Tears down installed split rules; optionally forgets the DNS leases too. */
    @Synchronized
    fun reset(forgetLeases: Boolean = true): Boolean {
        // State is cleared only if teardown succeeds, so after a failed teardown fingerprint stays
        // set and later passes still treat rules as present.
        val ok = RootShell.exec(RouterSplitRules.teardown()).ok
        if (ok) {
            if (forgetLeases) leases.clear()
            fingerprint = ""; installed = emptyMap(); initialized = false; upstreamKey = ""
        }
        return ok
    }

    /** Records DNS answer leases; returns true when ignored, empty, or the routes were applied. */
    @Synchronized
    fun record(payload: ByteArray, selectedByDns: Boolean): Boolean {
        // Here true means there was nothing to do, not that routes were applied.
        if (!FeatureFlags.mifiEnabled || !VpnShareController.status.value.preferenceOn || !SplitRuntime.routeSplitEnabled) return true
        val answers = DnsAnswerIps.parse(payload)
        if (answers.isEmpty()) return true
        // Rescope first so leases from an earlier country or range version are not mixed with the
        // new answers.
        rescopeLeases()
        // Expiry is in absolute seconds: an answer with ttl 300 seen at now 1000 expires at 1300.
        val now = System.currentTimeMillis() / 1000
        answers.forEach { leases.observe(it.ip, selectedByDns, now + it.ttlSeconds, now) }
        // Every tunnelled answer must have obtained a tunnel lease; otherwise fail.
        if (selectedByDns && !answers.all { leases.snapshot(now)[it.ip]?.tunnel == true }) {
            lastError = "dns_route_capacity"; return false
        }
        return reconcile()
    }

    private fun rescopeLeases() =
        leases.rescope(DnsRouteLeases.scope(SplitRuntime.country, SplitRuntime.ipRangesVersion))

    @Synchronized
    private fun reconcile(): Boolean {
        rescopeLeases()
        val state = VpnShareController.status.value
        if (!FeatureFlags.mifiEnabled) return false
        // If the tunnel is not ready, installed rules are torn down. Leases are dropped only when
        // the feature is off or the service no longer wants to connect, so a brief tunnel drop
        // keeps them.
        if (!state.preferenceOn || !state.applied || state.tunIface == null || !SplitRuntime.routeSplitEnabled) {
            if (!state.preferenceOn || !SplitRuntime.routeSplitEnabled || !ElleRelService.wantConnected) leases.clear()
            if (fingerprint.isNotEmpty()) { RootShell.exec(RouterSplitRules.teardown()); fingerprint = ""; installed = emptyMap(); initialized = false }
            // True when split routing is deliberately off; false when it should be on but the
            // tunnel is not ready.
            return !state.preferenceOn || !SplitRuntime.routeSplitEnabled
        }
        val app = context ?: return false
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        // Candidates are limited to the preferred upstream when one is set. Sort order prefers the
        // active non-VPN network, then validated, then Wi-Fi, with each key putting 0 before 1.
        val uplink = cm.allNetworks.filter { RouterUpstream.preferred == null || it == RouterUpstream.preferred }
            .sortedWith(compareBy<Network>(
                { if (it == activeNetwork && cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true) 0 else 1 },
                { if (cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) 0 else 1 },
                { if (cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 0 else 1 }))
            .firstNotNullOfOrNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@firstNotNullOfOrNull null
            // The first sorted network wins if it has internet, is not a VPN, is Wi-Fi or
            // cellular, and has an IPv4 default route.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) return@firstNotNullOfOrNull null
            cm.getLinkProperties(net)?.takeIf { lp -> lp.routes.any { it.isDefaultRoute && it.destination.address is Inet4Address } }
        } ?: run {
            // No usable uplink: drop installed routes but keep the leases.
            if (initialized) reset(forgetLeases = false)
            lastError = "no_physical_uplink"
            return false
        }
        // Cannot throw, because the selection above only accepts link properties that have such a
        // route.
        val route = uplink.routes.first { it.isDefaultRoute && it.destination.address is Inet4Address }
        val iface = uplink.interfaceName ?: return false
        if (!RouterSplitRules.validIface(iface) || !RouterSplitRules.validIface(state.tunIface)) return false
        val carrierGateway = route.gateway?.hostAddress.takeIf {
            it != "0.0.0.0" && uplink.linkAddresses.none { address -> address.address.hostAddress == it }
        }
        val now = System.currentTimeMillis() / 1000
        val activeLeases = leases.snapshot(now)
        // The lease map is left empty; DNS routes are added separately through updateDns.
        val ruleScript = RouterSplitRules.apply(state.tunIface, state.hotspotIfaces, iface, carrierGateway, SplitRuntime.cidrs, emptyMap())
        if (!RootShell.probe().rooted) { lastError = "root_required"; return false }
        if (!initialized) {
            // Clear rules left by a prior process or failed run before the first install.
            if (!RootShell.exec(RouterSplitRules.teardown()).ok) {
                lastError = "route_reset_failed"
                return false
            }
            initialized = true
        }
        // Identity of the observed uplink; a change forces a full rule reinstall.
        val observedUplink = "$iface|$carrierGateway|${uplink.linkAddresses.joinToString()}|tun=${tunGeneration.get()}"
        // Also true on the first pass after a reset, because fingerprint is then empty.
        val uplinkChanged = ruleScript != fingerprint || observedUplink != upstreamKey
        val dns = RouterSplitRules.updateDns(state.tunIface, iface, carrierGateway, installed, activeLeases, uplinkChanged)
        if (!uplinkChanged && dns.isBlank()) return true
        // Without a rule change, only the shell's set -e header is prepended, so the DNS commands
        // stop at their first failure.
        val script = (if (uplinkChanged) ruleScript else "set -e\n") + dns
        if (!RootShell.probe().rooted) { lastError = "root_required"; return false }
        val result = RootShell.exec(script, 15000L)
        lastError = if (result.ok) "" else "split_routes_failed: ${result.output.take(300)}"
        // These are recorded only on success, so a failed apply is retried in full on the next
        // pass.
        if (result.ok) { fingerprint = ruleScript; installed = activeLeases; upstreamKey = observedUplink }
        return result.ok
    }
}
