/*
 * Chooses the physical uplink, Wi-Fi or cellular, that router mode routes through, and exposes
 * that choice to socket binding, DNS lookup and a JSON status snapshot. The synchronized tick
 * probes the best Wi-Fi network and the cellular networks, stores per-channel samples, and then
 * does one of three things: selects a network through choose, holds the current Wi-Fi during loss
 * grace, or enters captive-portal waiting with auth rules installed through the root shell. While
 * waiting, startAuth, extend and skip adjust the portal session, and finish tears it down and
 * flags the VPN for restore after the next selection. Path MTU probing and MSS clamping run as
 * side effects for online networks on rooted devices. Status fields are volatile so json, bindFd
 * and dnsServers can read them without taking the lock.
 */
package com.ellerel.app.mifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.ellerel.app.ElleRelApp
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.core.SessionUiLogic
import com.ellerel.app.dns.DnsSelfTest
import com.ellerel.app.dns.LocalDnsPolicy
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.net.CoreNetNotify
import com.ellerel.app.net.LearnedDns
import com.ellerel.app.share.RootShell
import com.ellerel.app.share.RouterSplitRouting
import com.ellerel.app.share.VpnShareController
import com.ellerel.app.vpn.ElleRelService
import java.io.File
import java.net.DatagramSocket
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

object RouterUpstream {
    /**
     * Set by choose after every selection, including an empty one; bindFd uses it to tell "nothing
     * selected yet" (allow unbound sockets) apart from "selected, but no usable uplink" (refuse).
     */
    @Volatile var checked = false
        private set
    /**
     * The network that sockets and DNS get bound to. It is null while a captive portal is pending,
     * after finish, and when choose found no usable uplink.
     */
    @Volatile var preferred: Network? = null
        private set
    /**
     * Overall upstream state, reported as "state" in json unless waiting. wifiHealth tracks Wi-Fi
     * alone and is forced to OFFLINE only when no Wi-Fi network exists.
     */
    @Volatile var health = UpstreamPolicy.Health.CHECKING
        private set
    @Volatile var wifiHealth = UpstreamPolicy.Health.CHECKING
        private set
    @Volatile var ssid = ""
        private set
    @Volatile var portalUrl = ""
        private set
    @Volatile var error = ""
        private set
    /**
     * True from captive detection until finish succeeds; bindFd and quickDnsCheck refuse to run
     * and json reports awaiting_auth.
     */
    @Volatile var waiting = false
        private set

    /**
     * Ticks every 2 s while Wi-Fi loss grace is active, so the hold expires or recovers quickly;
     * otherwise every 15 s.
     */
    fun nextTickMs(): Long = if (wifiLossGrace.active) 2_000L else 15_000L

    /**
     * Returns null when there is no sample. A quick DNS result overrides the sample's dns flag
     * only for the same network handle and only if it is newer. Example: sample dnsAt=1000,
     * dns=false, and fast at=1500, reachable=true for that handle, so the JSON shows dns=true with
     * dnsAt=1500.
     */
    private fun channelJson(sample: BoundUpstreamProbe.Sample?, fast: FastDns?): JSONObject? =
        sample?.let {
            val effective = if (fast != null && fast.handle == it.handle &&
                fast.at > it.dnsAt) {
                it.copy(dns = fast.reachable, dnsAt = fast.at)
            } else it
            val value = effective.json(vpnIdle())
            value.put("path_mtu", pathMtus[it.handle]?.mtu ?: JSONObject.NULL)
        }

    /**
     * Runs at most once per network handle, because the cached probe short-circuits it, and only
     * on rooted devices with a valid interface name.
     */
    private fun ensurePathMtu(network: Network, context: Context, host: String) {
        if (pathMtus.containsKey(network.networkHandle) || !RootShell.probe().rooted) return
        val interfaceName = connectivityManager(context).getLinkProperties(network)
            ?.interfaceName
            ?.takeIf(PathMtu::validIface)
            ?: return
        // The server host is resolved through network.getAllByName, so it uses that uplink's own
        // resolver, and only an IPv4 answer is kept. A blank host or a failed lookup leaves only
        // the fixed address, and anything that is not valid IPv4 is filtered out.
        val targets = listOfNotNull(
            host.takeIf(String::isNotBlank)?.let {
                runCatching {
                    if (PathMtu.validIpv4(it)) it
                    else network.getAllByName(it)
                        .firstOrNull { address -> address is Inet4Address }
                        ?.hostAddress
                }.getOrNull()
            },
            "223.5.5.5",
        ).filter(PathMtu::validIpv4)
        // The probe script runs through the root shell with a 20_000 ms limit, so this call can
        // block the tick for that long.
        val result = RootShell.exec(
            PathMtu.probeScript(interfaceName, targets),
            20_000L,
        )
        val probe = PathMtu.parse(result.output)
        pathMtus[network.networkHandle] = probe
        // Caps the cache at 16 entries and never evicts the entry just stored.
        while (pathMtus.size > 16) {
            pathMtus.remove(pathMtus.keys.first { it != network.networkHandle })
        }
        val transport = connectivityManager(context).getNetworkCapabilities(network)
            ?.let {
                if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    "wifi"
                } else {
                    "cellular"
                }
            } ?: "cellular"
        // The interface MTU from sysfs is only journaled; 0 means it could not be read or parsed.
        val mtu = runCatching {
            File("/sys/class/net/$interfaceName/mtu")
                .readText()
                .trim()
                .toInt()
        }.getOrDefault(0)
        RouterNetworkJournal.pathMtu(
            transport,
            network.networkHandle,
            interfaceName,
            mtu,
            probe,
        )
        // applyMss reads pathMtus for preferred, so a fresh probe on the selected network is
        // applied right away.
        if (network == preferred) applyMss(context)
    }

    /**
     * Clamps TCP MSS on the preferred interface using its cached path MTU, bounded to 536..1460.
     * For example, a computed 1600 becomes 1460. With no cached MTU, mss is null and the rules are
     * generated without an interface, which is journaled as clamp_to_pmtu_fallback.
     */
    private fun applyMss(context: Context) {
        if (!RootShell.probe().rooted) return
        val network = preferred
        val interfaceName = network
            ?.let { connectivityManager(context).getLinkProperties(it)?.interfaceName }
            ?.takeIf(PathMtu::validIface)
        val mtu = network?.let { pathMtus[it.networkHandle]?.mtu }
        val mss = mtu?.let { PathMtu.mss(it).coerceIn(536, 1460) }
        val appliedForRule = if (mss == null) null else interfaceName
        // The key records the applied interface and MSS, so repeated calls with the same values do
        // nothing. It is stored only after the root command succeeds, so a failure retries on the
        // next call. The initial "unset" value guarantees that the first call runs.
        val key = "$interfaceName:$mss"
        if (key == appliedMss) return
        if (RootShell.exec(PathMtu.rules(appliedForRule, mss)).ok) {
            appliedMss = key
            val reason = if (mss == null) "clamp_to_pmtu_fallback" else "path_mtu"
            ConnectionJournal.event("mss_clamp", reason, JSONObject()
                .put("interface", interfaceName ?: JSONObject.NULL)
                .put("mss", mss ?: JSONObject.NULL))
        }
    }
    /**
     * "host:port" of the VPN server, rebuilt on each tick; blank when the host is blank or the
     * port is outside 1..65535.
     */
    @Volatile private var serverTarget = ""

    /**
     * Treats the VPN as idle when the service is not running, when the core reports phase "idle",
     * or when the status cannot be read or parsed.
     */
    fun vpnIdle(): Boolean {
        if (!ElleRelService.isRunning()) return true
        return runCatching { SessionStatus.fromJson(NativeCore.statusJson()).phase == "idle" }.getOrDefault(true)
    }
    /**
     * A null server result means no probe has been made; it reads as vpn_off when idle and
     * not_checked otherwise.
     */
    fun serverAvailability(server: Boolean?, idle: Boolean): String = when (server) { true -> "reachable"; false -> "unreachable"; null -> if (idle) "vpn_off" else "not_checked" }

    /**
     * Builds the status from volatile fields without the lock, so its values can come from
     * different ticks. remaining_seconds rounds down, so a deadline 179_999 ms away reports 179.
     * The fast DNS age is null until quickDnsCheck has run. Server availability uses the sample of
     * the selected transport and is null for "none".
     */
    fun json() = JSONObject().put("state", if (waiting) "awaiting_auth" else health.name.lowercase()).put("channels", JSONObject().put("wifi", channelJson(wifiSample, fastWifiDns) ?: JSONObject.NULL).put("cellular", channelJson(cellSample, fastCellDns) ?: JSONObject.NULL)).put("selection_reason", selectionReason).put("fast_check_interval_s", 5).put("fast_check_active", needsFastCheck()).put("fast_dns_check_age_seconds", if (fastDnsAt == 0L) JSONObject.NULL else ((SystemClock.elapsedRealtime() - fastDnsAt) / 1000).coerceAtLeast(0)).put("vpn_server_target", serverTarget.ifBlank { JSONObject.NULL }).put("vpn_server_availability", serverAvailability(when (selectedTransport) { "wifi" -> wifiSample?.server; "cellular" -> cellSample?.server; else -> null }, vpnIdle())).put("api_version", 1).put("selected_transport", selectedTransport).put("wifi_state", wifiHealth.name.lowercase()).put("ssid", ssid).put("portal_url", portalUrl.ifBlank { JSONObject.NULL }).put("cellular_paused", waiting).put("remaining_seconds", if (waiting) ((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0) / 1000) else 0L).put("network_handle", preferred?.networkHandle ?: JSONObject.NULL).put("auth_clients", clientCount).put("cooldown_ssid", coolingSsid().ifBlank { JSONObject.NULL }).put("error", error).put("auth_path", "/upstream/auth")

    private fun connectivityManager(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Returns non-VPN networks with the given transport and internet capability, in allNetworks
     * order; tick treats the first Wi-Fi entry as the best one.
     */
    fun physical(context: Context, transport: Int): List<Network> {
        val manager = connectivityManager(context)
        return manager.allNetworks.filter { network ->
            val caps = manager.getNetworkCapabilities(network) ?: return@filter false
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasTransport(transport) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    /**
     * Runs the two plain-HTTP checks first. Any status of 200, a redirect, or 511 counts as a
     * portal, and so does the system captive-portal capability.
     */
    private fun probe(network: Network, context: Context): ProbeResult {
        val caps = connectivityManager(context).getNetworkCapabilities(network)
        val results = listOf(
            "http://connectivitycheck.gstatic.com/generate_204",
            "http://connectivitycheck.platform.hicloud.com/generate_204",
        ).map { url -> probeRequest(network, url) }
        val portal = results.firstOrNull { it.first in setOf(200, 301, 302, 303, 307, 308, 511) }
        if (portal != null || caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true) {
            // Uses the string returned alongside the first portal status; when only the capability
            // flagged a portal, it falls back to the first HTTP check URL.
            val url = portal?.second ?: "http://connectivitycheck.gstatic.com/generate_204"
            return ProbeResult(
                UpstreamPolicy.Health.CAPTIVE,
                url,
                portal?.first,
                null
            )
        }
        // Despite its name, this holds the first non-null HTTPS status. It is used when no HTTPS
        // endpoint answers 204, and the loop stops at the first 204.
        var http: Int? = null
        val https = listOf(
            "https://www.gstatic.com/generate_204",
            "https://connectivitycheck.platform.hicloud.com/generate_204",
        ).firstNotNullOfOrNull { url ->
            probeRequest(network, url).let { result ->
                if (http == null) http = result.first
                result.first?.takeIf { it == 204 }
            }
        }
        // Prefers a 204 from the HTTP checks; otherwise uses the first non-null status. Health is
        // then computed from that value and the HTTPS result.
        val representativeHttp = results.firstOrNull { it.first == 204 }?.first
            ?: results.firstNotNullOfOrNull { it.first }
        return ProbeResult(
            UpstreamPolicy.health(representativeHttp, https ?: http, false),
            null,
            representativeHttp,
            https ?: http,
        )
    }

    private fun probeRequest(network: Network, url: String): Pair<Int?, String?> =
        UpstreamHttpProbe.request(network, url)
    private data class ProbeResult(
        val health: UpstreamPolicy.Health,
        val portal: String?,
        val http: Int?,
        val https: Int?,
    )

    /**
     * Applies a selection. The key combines the handle with the link properties text, so an
     * address or route change on the same network also counts as a new selection. The journal
     * entry is written whenever the key, network or transport kind differs.
     */
    private fun choose(network: Network?, context: Context, recovered: Boolean = false) {
        val manager = connectivityManager(context)
        val key = network?.let { "${it.networkHandle}:${manager.getLinkProperties(it)}" }.orEmpty()
        val previous = preferred
        val oldTransport = selectedTransport
        val newTransport = network?.let {
            val caps = manager.getNetworkCapabilities(it)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) "wifi" else "cellular"
        } ?: "none"
        if (key != selectedKey || previous != network || oldTransport != newTransport) {
            RouterNetworkJournal.selection(
                oldTransport,
                newTransport,
                previous?.networkHandle,
                network?.networkHandle,
                selectionReason,
                channelJson(wifiSample, fastWifiDns),
                channelJson(cellSample, fastCellDns),
                hotspotClients(),
            )
        }
        // Assigned before applyMss runs, because applyMss reads preferred.
        preferred = network
        // DNS policy and self-test are told "recovered" when coming from no network, "switch" when
        // coming from another network, and nothing when the network is unchanged or null.
        if (network != null && previous != network) {
            runCatching {
                LocalDnsPolicy.shared.onNetworkEvent(if (previous == null) "recovered" else "switch")
                DnsSelfTest.onNetworkChange(if (previous == null) "recovered" else "switch")
            }
        }
        selectedTransport = newTransport
        checked = true
        // finish clears selectedKey, so the first non-null choose after a portal session always
        // takes the full path below.
        if (key == selectedKey) {
            // Same selection as before: only reconnect when the chosen uplink recovered.
            if (recovered && ElleRelService.wantConnected) {
                ElleRelService.reconnectForNetworkChange("upstream-recovered")
            }
            return
        }
        selectedKey = key
        // Tell the core about the change only when the transport kind changed.
        if (newTransport != oldTransport) {
            val plan = CoreNetNotify.upstreamPlan(
                selectedTransport,
                com.ellerel.app.core.AuthHold.blocksAutomatic(),
            )
            // The plan is computed from selectedTransport, which is updated above; the notice is
            // sent only while the user wants to be connected, and failures are ignored.
            plan.notify?.takeIf { ElleRelService.wantConnected }?.let {
                runCatching { NativeCore.notifyNetworkChanged(it, 1) }
            }
        }
        RouterSplitRouting.onUpstreamChanged()
        VpnShareController.reassert("upstream-selection")
        runCatching { applyMss(context) }
        if (ElleRelService.wantConnected) {
            ElleRelService.reconnectForNetworkChange("upstream-selection")
        }
    }

    /**
     * Removes the portal rules first. If removal fails, error is set and waiting stays true, which
     * is why callers check waiting again afterwards. With skip, the portal Wi-Fi's key and SSID
     * are put on a 600_000 ms cooldown. Clearing preferred and selectedKey forces a fresh
     * selection, and restorePending lets resumeAfterSelection resume the VPN afterwards.
     */
    private fun finish(context: Context, skip: Boolean) { if (!RootShell.exec(RouterUpstreamRules.clear()).ok) { error = "auth_cleanup_failed"; return }; if (skip) { skipKey = portalKey; skipSsid = ssid; skipUntil = SystemClock.elapsedRealtime() + 600_000 }; waiting = false; clients.clear(); clientCount = 0; portalNetwork = null; fingerprint = ""; preferred = null; selectedKey = ""; selectedTransport = "none"; restorePending = true; RouterSplitRouting.onUpstreamChanged() }
    /**
     * Restores the VPN at most once per finish, and only after a selection that found an uplink.
     */
    private fun resumeAfterSelection() { if (restorePending) { restorePending = false; restoreVpn() } }
    fun coolingSsid(): String = if (SystemClock.elapsedRealtime() < skipUntil) skipSsid else ""
    /**
     * Returns true only when Wi-Fi is selected as online or is held through failure grace; every
     * other outcome returns false.
     */
    @Synchronized fun tick(context: android.content.Context, currentSsid: String): Boolean {
        if (!FeatureFlags.mifiEnabled) return false
        // Clears auth rules left from a failed install once waiting has ended; if that clear fails
        // again, the whole tick is skipped and retried next time.
        if (error == "auth_rules_failed" && !waiting) { if (!RootShell.exec(RouterUpstreamRules.clear()).ok) return false; fingerprint = ""; error = "" }
        val physicalAt = SystemClock.elapsedRealtime()
        val manager = connectivityManager(context)
        val best = physical(context, NetworkCapabilities.TRANSPORT_WIFI).firstOrNull()
        // "handle:ssid" identifies the Wi-Fi both for the skip cooldown and for the probe identity
        // below.
        val currentKey = best?.let { "${it.networkHandle}:${currentSsid}" }.orEmpty()
        ssid = currentSsid
        val status = runCatching { JSONObject(NativeCore.statusJson()) }.getOrDefault(JSONObject())
        val activeConfig = runCatching {
                org.json.JSONObject(ElleRelService.lastConfigJson.orEmpty())
                    .optJSONObject("server")
            }.getOrNull()
        val statusHost = status.optString("server_host")
        // The host from the core's status wins; otherwise it comes from the last config's server
        // object. The port comes from a cached node with that host, or else from the config.
        val targetHost = statusHost.ifBlank { activeConfig?.optString("host").orEmpty() }
        val cachedNode = ElleRelApp.instance?.appModel?.state?.value?.nodes
            ?.firstOrNull { it.host?.trim() == targetHost }
        // Only a non-blank host with a port in 1..65535 counts as a server target.
		val targetPort = cachedNode?.port
			?: activeConfig?.optInt("port", 0)
			?: 0
		serverTarget = if (targetHost.isNotBlank() && targetPort in 1..65535) "$targetHost:$targetPort" else ""
		val serverBlackholed = com.ellerel.app.vpn.ElleRelService.routerServerBlackhole
		// Server probing needs a known target, a user wanting the VPN, no automatic-connect hold,
		// and no router server blackhole.
		val validServer = !serverBlackholed && ElleRelService.wantConnected &&
                !AuthHold.blocksAutomatic() &&
                targetHost.isNotBlank() && targetPort in 1..65535
        val identity = "$currentKey|$targetHost:$targetPort"
        // A new Wi-Fi or server target drops the old samples and dual-upstream state, so stale
        // server results are not carried over.
        if (identity != probeIdentity) {
            probeIdentity = identity
            lastServerProbe = 0L
            dualPolicy.reset()
            wifiSample = null
            cellSample = null
        }
        val phase = status.optString("phase")
        val vpnUp = ElleRelService.isRunning()
        val pingState = status.optString("tunnel_ping_state", "off")
        // The tunnel counts as alive only if the UI logic calls it protected and
        // probeLiveness(1200) returns 1.
        val tunnelAlive = SessionUiLogic.isProtected(phase, vpnUp, false, pingState) &&
            NativeCore.probeLiveness(1200) == 1
        // Servers are probed when the tunnel is down, or while the policy has moved to cellular
        // for server reachability so that Wi-Fi can be rechecked.
        val wantServer = validServer && (!tunnelAlive || dualPolicy.onCellForServer)
        val interval = if (dualPolicy.onCellForServer) 60_000L else 15_000L
        // The first probe runs immediately because lastServerProbe is 0. After that, for example,
        // a last probe at 100_000 and now=130_000 with a 15_000 interval runs again, but with a
        // 60_000 interval it waits.
        val runServer = wantServer && (lastServerProbe == 0L || physicalAt - lastServerProbe >= interval)
        if (runServer) lastServerProbe = physicalAt
        // A snapshot is taken before this tick replaces the samples, so tickSample can carry over
        // the previous server result for the same handle.
        val prior = listOfNotNull(wifiSample, cellSample)
		// The currently preferred cellular network sorts first and is sampled first.
		val cellNets = physical(context, NetworkCapabilities.TRANSPORT_CELLULAR).sortedBy {
			if (it == preferred) 0 else 1
		}
		// Stays unusable until sampleCell runs, so cellAvailable then relies only on a fresh
		// online result.
		var cellObservation = UplinkHealthGrace.Observation(false)
		hotspotClients().also { RouterNetworkJournal.hotspotClients(it) }
		runCatching { VpnShareController.noteClients(hotspotClients()) }
		// Each cellular sample also feeds the grace tracker keyed by handle, and cellSample ends
		// up holding the last network sampled.
		fun sampleCell(network: Network): BoundUpstreamProbe.Sample {
			val sample = tickSample(
				context,
				prior,
				runServer,
				targetHost,
				targetPort,
				manager,
				network,
			)
			cellObservation = cellGrace.observe(
				SystemClock.elapsedRealtime(),
				network.networkHandle.toString(),
				sample.internet == UpstreamPolicy.Health.ONLINE,
			)
			cellSample = sample
			return sample
		}
		// A cellular network counts as available if it is online, or if it is already preferred
		// and still inside its failure grace.
		fun cellAvailable(network: Network?, sample: BoundUpstreamProbe.Sample?): Boolean =
			network != null &&
				sample != null &&
				(sample.internet == UpstreamPolicy.Health.ONLINE ||
					(network == preferred && cellObservation.usable))

        // Loss grace is skipped while waiting on a portal. HOLDING keeps the current Wi-Fi
        // selection and returns without probing cellular; the "held" journal entry is written only
        // on the tick that enters grace.
        if (!waiting) {
			val graceState = wifiLossGrace.observe(
				physicalAt,
				best != null,
				selectedTransport == "wifi" && preferred != null,
			)
			when (graceState) {
				WifiLossGrace.State.HOLDING -> {
					if (selectionReason != "wifi_loss_grace") {
						RouterNetworkJournal.lossGrace("held", wifiLossGrace.graceMs, 0, hotspotClients())
					}
					selectionReason = "wifi_loss_grace"
					wifiSample = null
					return false
				}
				WifiLossGrace.State.EXPIRED -> RouterNetworkJournal.lossGrace(
					"expired",
					wifiLossGrace.graceMs,
					wifiLossGrace.heldMs(physicalAt),
					hotspotClients(),
				)
				WifiLossGrace.State.NONE -> if (selectionReason == "wifi_loss_grace") {
					RouterNetworkJournal.lossGrace("recovered", wifiLossGrace.graceMs, 0, hotspotClients())
				}
			}
		}
		// With no cellular networks, the grace state and sample are cleared so a later cellular
		// network starts fresh.
		if (cellNets.isEmpty()) {
			cellGrace.absent()
			cellSample = null
			RouterNetworkJournal.channel("cellular", null)
		}
		if (best == null) {
			wifiSample = null
			RouterNetworkJournal.channel("wifi", null)
		}
		// Waiting ends when the best Wi-Fi is no longer the portal network (including no Wi-Fi at
		// all) or the deadline has passed; it ends with skip, so that Wi-Fi cools down for 10
		// minutes.
		if (waiting && (best != portalNetwork || physicalAt >= deadline)) {
            finish(context, true)
            if (waiting) return false
        }
        // A Wi-Fi is skipped during its cooldown if it has the same handle:ssid key or the same
        // non-blank SSID. For example, a new handle with a blank SSID is eligible, but a new
        // handle with SSID equal to skipSsid is not until skipUntil.
        val eligible = best != null && ((currentKey != skipKey && (currentSsid.isBlank() || currentSsid != skipSsid)) || physicalAt >= skipUntil)
        if (best != null && eligible) {
            val wifiSample = tickSample(
                context,
                prior,
                runServer,
                targetHost,
                targetPort,
                manager,
                best,
            ).also { this.wifiSample = it }
            val state = wifiSample.internet to wifiSample.portal
            health = state.first; wifiHealth = state.first
            if (state.first == UpstreamPolicy.Health.CAPTIVE) {
                // Captive portal: install the auth rules on the WiFi interface and hold the upstream until authenticated.
                val lp = manager.getLinkProperties(best)
                val newIface = lp?.interfaceName; val newGw = lp?.routes?.firstOrNull { it.isDefaultRoute && it.destination.address is Inet4Address }?.gateway?.hostAddress?.takeIf { it != "0.0.0.0" && lp?.linkAddresses.orEmpty().none { addr -> addr.address.hostAddress == it } }
                if (newIface == null || lp?.routes?.any { it.isDefaultRoute && it.destination.address is Inet4Address } != true) { error = "wifi_route_missing"; return false }
                authIface = newIface; authGateway = newGw; val newFp = "$newIface|$newGw|${clients.joinToString()}"
                // Rules are reinstalled only on entering the portal or when the interface, gateway
                // or client list changed. clients is insertion-ordered, so the fingerprint stays
                // stable between ticks.
                if (!waiting || newFp != fingerprint) { if (!RootShell.exec(RouterUpstreamRules.captive(newIface, newGw, clients.toSet())).ok) { fingerprint = ""; error = "auth_rules_failed"; return false }; fingerprint = newFp }
                // Only the first captive tick journals the change, starts the 180_000 ms deadline,
                // records the portal network and key, and suspends the VPN.
                if (!waiting) { RouterNetworkJournal.selection(selectedTransport, "none", preferred?.networkHandle, null, "wifi_authentication", channelJson(this.wifiSample, fastWifiDns), null); waiting = true; selectedTransport = "none"; portalNetwork = best; portalKey = currentKey; deadline = physicalAt + 180_000; suspendVpn() }
				// The dual policy and cellular sample are reset, so cellular is re-evaluated after
				// authentication.
				dualPolicy.reset()
				cellSample = null
				selectionReason = "wifi_authentication"
                portalUrl = state.second.orEmpty(); preferred = null; error = ""; return false
            }
            // An online Wi-Fi also ends a pending portal without a cooldown; if rule cleanup
            // fails, the tick stops there.
            if (state.first == UpstreamPolicy.Health.ONLINE) {
                RouterWifiAcceptance.accept(context, best)
                if (waiting) { finish(context, false); if (waiting) return false }
				val cellNet = cellNets.firstOrNull()
				val live = cellNet?.let { sampleCell(it) }
				refreshCatalogForFailedServer(
					runServer,
					wantServer,
					tunnelAlive,
					context,
					listOfNotNull(wifiSample, live),
				)
				// Server results are passed only when they were probed this tick, so carried-over
				// values do not sway the decision.
				val useCell = dualPolicy.useCell(
					physicalAt,
					identity,
					true,
					cellAvailable(cellNet, live),
					if (runServer) wifiSample.server else null,
					if (runServer) live?.server else null,
					wantServer,
					tunnelAlive,
				)
				selectionReason = when {
					useCell && live?.internet != UpstreamPolicy.Health.ONLINE -> "cellular_failure_grace"
					useCell -> "wifi_vpn_connection_failed"
					else -> "wifi_preferred"
				}
				// Health is CHECKING when the chosen cellular network is kept only by grace.
				if (useCell && live?.internet != UpstreamPolicy.Health.ONLINE) health = UpstreamPolicy.Health.CHECKING
				// For Wi-Fi, "recovered" means the same preferred network came back after one or
				// more failed ticks.
				val recovered = if (useCell) {
					cellObservation.recovered
				} else {
					misses > 0 && best == preferred
                }
                misses = 0; choose(if (useCell) cellNet else best, context, recovered); resumeAfterSelection(); return true
            }
            // Neither online nor captive. While waiting, nothing changes this tick.
            if (waiting) return false
            misses += 1
            // The preferred Wi-Fi survives two consecutive failed ticks (misses 1 and 2); on the
            // third it falls through to cellular.
            if (best == preferred && misses < 3) {
				cellNets.firstOrNull()?.let { sampleCell(it) }
				selectionReason = "wifi_failure_grace"
				return true
            }
        }
        // No usable WiFi: fall back to the first usable cellular network.
		dualPolicy.reset()
		val cell = cellNets.firstOrNull { net -> cellAvailable(net, sampleCell(net)) }
		if (cell != null) {
			refreshCatalogForFailedServer(runServer, wantServer, tunnelAlive, context, listOfNotNull(cellSample))
		}
		selectionReason = when {
			cell != null && cellSample?.internet != UpstreamPolicy.Health.ONLINE ->
				"cellular_failure_grace"
			cell != null -> "wifi_unavailable"
			else -> "no_usable_upstream"
		}
		// When Wi-Fi exists but is cooling down or failing, wifiHealth keeps its previous value.
		if (best == null) wifiHealth = UpstreamPolicy.Health.OFFLINE
		choose(cell, context, cellObservation.recovered)
		health = when {
			cell == null -> UpstreamPolicy.Health.OFFLINE
			cellSample?.internet == UpstreamPolicy.Health.ONLINE ->
				UpstreamPolicy.Health.ONLINE
			else -> UpstreamPolicy.Health.CHECKING
		}
		// With no cellular network chosen, restorePending stays set until a later selection
		// succeeds.
		if (cell != null) resumeAfterSelection()
        return false
    }

	/**
	 * Asks the app to refresh its node catalog only when the server was probed this tick, probing
	 * was wanted, and the tunnel is down.
	 */
	private fun refreshCatalogForFailedServer(
		runServer: Boolean,
		sanitationAllowed: Boolean,
		liveTunnel: Boolean,
		context: android.content.Context,
		samples: List<BoundUpstreamProbe.Sample>,
	) {
		if (!runServer || !sanitationAllowed || liveTunnel) return
		val verifiedUplinks = samples.filter {
			it.internet == UpstreamPolicy.Health.ONLINE && it.dns
		}
		// It also needs at least one uplink that is online with DNS, and every such uplink must
		// report the server as false, not just unknown. For example, Wi-Fi false plus cellular
		// null does not trigger a refresh.
		if (verifiedUplinks.isEmpty() || verifiedUplinks.any { it.server != false }) return
		(context.applicationContext as? ElleRelApp)?.appModel?.refreshNodesForServerFailure()
	}

	private fun tickSample(
		context: android.content.Context,
		prior: List<BoundUpstreamProbe.Sample>,
		runServer: Boolean,
		targetHost: String,
		targetPort: Int,
		manager: ConnectivityManager,
		network: Network,
	): BoundUpstreamProbe.Sample {
		// Runs the HTTP/HTTPS probe; path MTU is measured only for online networks, and its
		// failures are ignored.
		val probe = probe(network, context)
		val previous = prior.firstOrNull { it.handle == network.networkHandle }
		if (probe.health == UpstreamPolicy.Health.ONLINE) {
			runCatching { ensurePathMtu(network, context, targetHost) }
		}
		val checkServer = runServer && probe.health == UpstreamPolicy.Health.ONLINE
		// When the server is not probed, the previous result and timestamp for the same handle are
		// kept, or null if there is none.
		val server = if (checkServer) {
			BoundUpstreamProbe.server(network, targetHost, targetPort)
		} else {
			previous?.server
		}
		// If the DNS probe gives no answer, the internet result decides: online means DNS is
		// considered working.
		val dns = BoundUpstreamProbe.dns(
			network,
			manager.getLinkProperties(network),
		) ?: (probe.health == UpstreamPolicy.Health.ONLINE)
		return BoundUpstreamProbe.Sample(
			handle = network.networkHandle,
			internet = probe.health,
			dns = dns,
			server = server,
			at = SystemClock.elapsedRealtime(),
			portal = probe.portal,
			serverAt = if (checkServer) {
				SystemClock.elapsedRealtime()
			} else {
				previous?.serverAt
			},
			httpStatus = probe.http,
			httpsStatus = probe.https,
		).also {
			val transport = manager.getNetworkCapabilities(network)
				?.let {
					if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) "wifi"
					else "cellular"
				} ?: "cellular"
			RouterNetworkJournal.channel(transport, it)
		}
	}

	/**
	 * Fast checks run only after a first selection, never while waiting, and only while there is
	 * no uplink or health is not ONLINE.
	 */
	fun needsFastCheck(): Boolean = checked && !waiting &&
        (preferred == null || health != UpstreamPolicy.Health.ONLINE)

    /** One bounded DNS check for the current Wi-Fi and cellular candidates. */
    suspend fun quickDnsCheck(context: android.content.Context): Boolean = coroutineScope {
        // Checks at most one Wi-Fi and one cellular network, in parallel on the IO dispatcher; a
        // null DNS result counts as failure.
        if (!FeatureFlags.mifiEnabled || waiting) return@coroutineScope false
        val manager = connectivityManager(context)
        val wifi = physical(context, NetworkCapabilities.TRANSPORT_WIFI).take(1)
        val cellular = physical(context, NetworkCapabilities.TRANSPORT_CELLULAR).take(1)
        val checks = (wifi + cellular).map { network ->
            async(Dispatchers.IO) {
                val ok = BoundUpstreamProbe.dns(
                    network,
                    manager.getLinkProperties(network),
                    750,
                ) ?: false
                network to ok
            }
        }.awaitAll()
        val now = SystemClock.elapsedRealtime()
        // Stamped even when no candidates exist; channelJson applies these results only to samples
        // with the same handle and an older DNS time.
        fastDnsAt = now
        checks.forEach { (network, ok) ->
            if (network in wifi) {
                fastWifiDns = FastDns(network.networkHandle, ok, now)
                RouterNetworkJournal.fastDns("wifi", network.networkHandle, ok)
            }
            if (network in cellular) {
                fastCellDns = FastDns(network.networkHandle, ok, now)
                RouterNetworkJournal.fastDns(
                    "cellular",
                    network.networkHandle,
                    ok,
                )
            }
        }
        checks.any { it.second }
    }

    @Synchronized
    fun startAuth(context: android.content.Context, ip: String): Boolean {
        // Rules for the full new client set are installed before the IP is recorded, so a failed
        // install leaves clients unchanged. An IP already in the set simply reinstalls the same
        // rules.
        if (!waiting || !RouterUpstreamRules.validIp(ip)) return false
        val next = clients.toSet() + ip
        if (!RootShell.exec(RouterUpstreamRules.captive(authIface, authGateway, next)).ok) {
            fingerprint = ""
            error = "auth_rules_failed"
            return false
        }
        clients.add(ip)
        clientCount = clients.size
        // Matches the fingerprint tick builds, so the next tick does not reinstall identical
        // rules.
        fingerprint = "$authIface|$authGateway|${clients.joinToString()}"
        return true
    }
    /**
     * Sets the deadline to 180_000 ms from now rather than adding to the remaining time.
     */
    @Synchronized fun extend(): Boolean { if (!waiting) return false; deadline = SystemClock.elapsedRealtime() + 180_000; return true }
    /**
     * Reports success only if finish actually cleared waiting.
     */
    @Synchronized fun skip(context: android.content.Context): Boolean { if (!waiting) return false; finish(context, true); return !waiting }
    /**
     * Only client IPs already authorized through startAuth get the portal network.
     */
    fun authNetwork(ip: String): Network? = synchronized(this) { if (waiting && ip in clients) portalNetwork else null }
    /** Binds the socket to the selected upstream; fails closed while a captive portal is pending. */
    fun bindFd(fd: Int): Boolean {
        // With the feature off, the call reports success without binding. Before the first
        // selection, unbound sockets are allowed; after a selection with no network, binding
        // fails.
        if (!FeatureFlags.mifiEnabled) return true
        if (waiting) return false
        val target = preferred ?: return !checked
        return runCatching {
            // fromFd works on a duplicate descriptor, so use closes that duplicate and leaves the
            // caller's fd open.
            ParcelFileDescriptor.fromFd(fd).use { target.bindSocket(it.fileDescriptor) }
            true
        }.getOrDefault(false)
    }
    /**
     * Returns the preferred network's IPv4 resolvers. If there are none, it falls back to learned
     * servers for its transport kind, and returns an empty list with no selection, no app
     * instance, or any error.
     */
    fun dnsServers(): List<String> = runCatching {
        val target = preferred ?: return@runCatching emptyList()
        val instance = ElleRelApp.instance ?: return@runCatching emptyList()
        val fresh = connectivityManager(instance)
            .getLinkProperties(target)
            ?.dnsServers
            .orEmpty()
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
        fresh.ifEmpty {
            val cellular = connectivityManager(instance)
                .getNetworkCapabilities(target)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            LearnedDns.get(instance).servers(
                if (cellular) LearnedDns.Kind.CELLULAR else LearnedDns.Kind.WIFI,
            )
        }
    }.getOrDefault(emptyList())
    /**
     * When there is no selection, the socket is left unbound.
     */
    fun bindDns(socket: DatagramSocket) { if (FeatureFlags.mifiEnabled) preferred?.bindSocket(socket) }

    private val dualPolicy = DualUpstreamPolicy()
	private val cellGrace = UplinkHealthGrace()
	val wifiLossGrace = WifiLossGrace()
	/**
	 * Supplies the hotspot client count used for journaling and sharing; by default it returns
	 * null.
	 */
	@Volatile var hotspotClients: () -> Int? = { null }
	@Volatile private var selectionReason = "initial"
    @Volatile private var wifiSample: BoundUpstreamProbe.Sample? = null
    @Volatile private var cellSample: BoundUpstreamProbe.Sample? = null
    /**
     * The last applied "handle:link properties" key; choose compares it to skip repeating work.
     */
    private var selectedKey = ""
	private var lastServerProbe = 0L
	/**
	 * Describes the portal rules currently installed; blank means none are known to be installed.
	 */
	private var fingerprint = ""
	private var portalNetwork: Network? = null
	private var portalKey = ""
	@Volatile private var clientCount = 0
	private val clients = LinkedHashSet<String>()
	private var authIface = ""
	private var authGateway: String? = null
	/**
	 * Elapsed-realtime ms at which waiting times out; set on portal entry and by extend.
	 */
	@Volatile private var deadline = 0L
	private var skipUntil = 0L
	/**
	 * Consecutive ticks on which the eligible Wi-Fi was neither online nor captive; reset by an
	 * online Wi-Fi tick.
	 */
	private var misses = 0
	private var skipKey = ""
    @Volatile private var skipSsid = ""
    @Volatile private var fastWifiDns: FastDns? = null
    @Volatile private var fastCellDns: FastDns? = null
    @Volatile private var fastDnsAt = 0L
	/**
	 * The "Wi-Fi key|host:port" seen last; a change resets the samples and dual policy.
	 */
	private var probeIdentity = ""
	@Volatile private var selectedTransport = "none"
    /**
     * Path MTU probe results keyed by network handle, at most 16 entries.
     */
    private val pathMtus = ConcurrentHashMap<Long, PathMtu.Probe>()
    @Volatile private var appliedMss = "unset"
    /**
     * Set by finish and consumed by resumeAfterSelection so the VPN resumes once.
     */
    private var restorePending = false

    private data class FastDns(val handle: Long, val reachable: Boolean, val at: Long)

    // Pauses the VPN when a captive portal is detected; restoreVpn resumes it after the next selection.
    var suspendVpn: () -> Unit = {}
    var restoreVpn: () -> Unit = {}
}
