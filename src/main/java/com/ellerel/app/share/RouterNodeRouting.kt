/*
 * Keeps the IPv4 addresses of catalog node hosts, plus the current session server, routed over the
 * physical uplink. updateCatalog swaps in the host set, and addresses() resolves names on one
 * background thread into a timed cache. reconcile checks share, tunnel and uplink state, asks
 * RouterNodeRules for a script and runs it as root. A fingerprint of the applied inputs is shared
 * by reconcile and reset, both synchronized, and decides whether the table is flushed and whether
 * a journal event is written.
 */
package com.ellerel.app.share

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.RouterPortalDns
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.mifi.RouterDevice
import com.ellerel.app.mifi.RouterUpstream
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.vpn.ElleRelService
import java.io.File
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps cloud node endpoints routed over the physical uplink while the tunnel
 * is up. Routes are staged before rules are rebound and the whole apply is
 * serialised.
 */
object RouterNodeRouting {
    /**
     * Replaced as a whole by updateCatalog; the resolver thread rereads it to drop results for
     * hosts removed meanwhile.
     */
    @Volatile private var hosts: Set<String> = emptySet()
    private val resolved = ConcurrentHashMap<String, Resolved>()
    /**
     * Hosts with a lookup queued, so each host has at most one outstanding lookup.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val resolver = Executors.newSingleThreadExecutor()
    /**
     * Empty means no routes are recorded as applied; reconcile then skips reset on its early
     * exits.
     */
    private var fingerprint = ""
    @Volatile var lastError: String = ""
        private set

    fun updateCatalog(nodes: List<CloudNode>) {
        if (!FeatureFlags.mifiEnabled) return
        hosts = nodes.mapNotNull { it.host?.trim()?.takeIf(String::isNotBlank) }.toSet()
        // Drops cache entries for hosts no longer in the catalog.
        resolved.keys.removeAll { it !in hosts }
        RouterSplitRouting.onUpstreamChanged()
    }

    private fun addresses(): Set<String> {
        val now = SystemClock.elapsedRealtime()
        val out = linkedSetOf<String>()
        for (host in hosts) {
            if (RouterNodeRules.validIp(host)) {
                out += host
                continue
            }

            val cached = resolved[host]
            // Entries under 5 minutes old are still used; past 1 minute a refresh is also queued.
            // Example: an entry 90 s old is returned and refreshed, while one 6 minutes old is not
            // returned and only refreshed.
            if (cached != null && now - cached.at < 300_000L) {
                out += cached.ips
            }
            val usable = cached != null && now - cached.at < 60_000L

            if (!usable && pending.add(host)) {
                resolver.execute {
                    try {
                        val found = RouterPortalDns.lookup(host).mapNotNull { it.hostAddress }
                            .filter(RouterNodeRules::validIp).toSet()
                        // Stores nothing if the host left the catalog while the lookup ran.
                        if (host in hosts) {
                            resolved[host] = Resolved(found, SystemClock.elapsedRealtime())
                        }
                        RouterSplitRouting.onUpstreamChanged()
                    } catch (_: Exception) {
                    } finally {
                        // Cleared even after a failed lookup, so the next call can queue it again.
                        pending.remove(host)
                    }
                }
            }
        }

        // The session's server IP or host counts only when it is already a valid IPv4 literal; it
        // is not resolved here.
        val session = SessionStatus.fromJson(NativeCore.statusJson())
        (listOfNotNull(session.serverIp, session.serverHost))
            .filter(RouterNodeRules::validIp).forEach { out += it }
        return out
    }

    @Synchronized
    fun reset(): Boolean {
        // The fingerprint is cleared only if teardown succeeded.
        val ok = RootShell.exec(RouterNodeRules.teardown()).ok
        if (ok) fingerprint = ""
        return ok
    }

    @Synchronized
    @Throws(JSONException::class)
    fun reconcile(ctx: Context) {
        if (!FeatureFlags.mifiEnabled || !RouterDevice.isRouter()) return
        val st = VpnShareController.status.value
        if (!st.preferenceOn || !st.applied || st.tunIface == null ||
            !ElleRelService.wantConnected || RouterUpstream.waiting ||
            !File("/sys/class/net/${st.tunIface}").exists()) {
            // Any unmet precondition removes previously applied routes.
            if (fingerprint.isNotEmpty()) reset()
            return
        }

        val uplink = RouterUpstream.preferred
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val props = uplink?.let(cm::getLinkProperties)
        // Only an IPv4 default route on the preferred uplink qualifies.
        val defaultRoute = props?.routes?.firstOrNull {
            it.isDefaultRoute && it.destination.address is Inet4Address
        }
        val iface = props?.interfaceName
        if (props == null || defaultRoute == null || iface == null ||
            !RouterSplitRules.validIface(iface)) {
            if (fingerprint.isNotEmpty()) reset()
            lastError = "no_physical_uplink"
            return
        }

        // A gateway equal to one of the link's own addresses is treated as no
        // gateway, so the route goes straight to the device.
        var gateway = defaultRoute.gateway?.hostAddress
            ?.takeUnless { it == "0.0.0.0" }
        if (gateway != null && props.linkAddresses.any { it.address.hostAddress == gateway }) {
            gateway = null
        }

        val ips = addresses()
        val nextFingerprint = "$iface|$gateway|${uplink!!.networkHandle}|${st.hotspotIfaces.sorted()}|${ips.sorted()}"
        val result = RootShell.exec(RouterNodeRules.apply(
            st.hotspotIfaces, iface, gateway, ips,
            // Flush the table only when the fingerprint changed.
            changed = nextFingerprint != fingerprint,
        ))
        lastError = if (result.ok) "" else "node_routes_failed"
        // The fingerprint advances only on success, so a failed apply keeps changed true and
        // flushes again next time.
        if (result.ok && nextFingerprint != fingerprint) {
            fingerprint = nextFingerprint
            ConnectionJournal.event("router_node_routes", "catalog_or_upstream_changed", JSONObject()
                .put("table", RouterNodeRules.TABLE)
                .put("upstream", iface)
                .put("addresses", JSONArray(ips.sorted()))
                .put("count", ips.size))
        }
    }

    /**
     * Addresses found for one host, with the elapsedRealtime of the lookup.
     */
    private data class Resolved(val ips: Set<String>, val at: Long)
}
