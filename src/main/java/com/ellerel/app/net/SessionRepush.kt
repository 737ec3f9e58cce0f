package com.ellerel.app.net

import com.ellerel.app.split.ServerProbeTargets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks which engine knobs to re-apply when an **existing** session survives a network change. All
 * decisions are pure; the caller pairs each command with its native rc and keeps the last value
 * the engine actually stored ([keepIfOk]).
 *
 * [probeConfigJson] always carries both probe keys, `probe_resolvers` and `probe_reachability`,
 * as explicit (possibly empty) arrays. Resolvers come from the usable IPv4 DNS servers plus the
 * local gateway; with strict private DNS only the local gateway remains. Reachability targets the
 * local gateway on `:53`, falling back to the first usable learned DNS server.
 */
object SessionRepush {
    const val ADDR_CHANGED = 1

    /** Command names of a full re-push, followed by the network-change notification. */
    fun networkChangeNames(snapshot: Snapshot): List<String> =
        snapshot.commands().map { it.name } + "notifyNetworkChanged2"

    /** Strict private DNS is on when the mode is `hostname` or a private DNS server name is set. */
    fun strictPrivateDns(mode: String?, privateDnsServerName: String?): Boolean =
        mode.equals("hostname", ignoreCase = true) || !privateDnsServerName.isNullOrBlank()

    /**
     * Returns the trimmed IPv4 address (zone suffix removed) if it can serve as an active probe
     * target; the wildcard, loopback and link-local addresses are rejected.
     */
    fun usableIpv4(raw: String?): String? {
        val host = raw?.trim()?.substringBefore('%') ?: return null
        if (NetPath.ipv4Addresses(listOf(host)).isEmpty()) return null
        val octets = host.split('.')
        if (octets.size != 4) return null
        // The return exits usableIpv4 itself, so one non-numeric octet rejects the whole address.
        val nums = octets.map { it.toIntOrNull() ?: return null }
        if (nums.any { it !in 0..255 }) return null
        if (nums.all { it == 0 }) return null // 0.0.0.0 wildcard
        if (nums[0] == 127) return null
        if (nums[0] == 169 && nums[1] == 254) return null
        return host
    }

    /**
     * Null gives false; " cn " counts as CN.
     */
    fun isCnRegion(region: String?): Boolean = region?.trim()?.equals("CN", ignoreCase = true) == true

    fun localIpv4Gateway(raw: String?): String? = ServerProbeTargets.localGatewayIpv4(raw)

    fun probeConfigJson(
        dns: List<String>,
        gateway: String?,
        strictPrivateDns: Boolean,
        region: String? = null,
        storedServerTargets: String? = null,
        learnedDns: List<String> = emptyList(),
    ): String {
        // Sorting makes the same set of servers give the same JSON whatever their order, so
        // shouldSend does not see a spurious change.
        val dnsSeed = dns.mapNotNull { usableIpv4(it) }.distinct().sorted()
        val localGateway = localIpv4Gateway(gateway)
        // With strict private DNS the learned DNS servers are dropped, leaving only the local
        // gateway or an empty array.
        val dnsServers = if (strictPrivateDns) {
            listOfNotNull(localGateway)
        } else {
            (dnsSeed + listOfNotNull(localGateway)).distinct()
        }
        val reachability = if (localGateway != null) {
            listOf("$localGateway:53")
        } else {
            // Only reached without a local gateway; if no learned server is usable, reachability
            // stays an empty array.
            learnedDns.firstOrNull { LearnedDns.usable(it) }?.let { listOf("$it:53") } ?: emptyList()
        }
        return JSONObject().apply {
            put("probe_resolvers", JSONArray(dnsServers))
            put("probe_reachability", JSONArray(reachability))
        }.toString()
    }

    /** A route entry reduced to what the IPv4 default-gateway lookup needs. */
    data class RouteGateway(val prefixLength: Int, val hasGateway: Boolean, val gatewayHost: String?)

    /** First default route (prefix length 0) whose gateway is a local IPv4 gateway. */
    fun ipv4DefaultGateway(routes: List<RouteGateway>?): String? {
        for (route in routes.orEmpty()) {
            if (route.prefixLength != 0 || !route.hasGateway) continue
            // A default route whose gateway is not a local IPv4 gateway does not end the search;
            // later default routes are still tried.
            return localIpv4Gateway(route.gatewayHost) ?: continue
        }
        return null
    }

    /** Push when forced or when the value differs from the last one pushed. */
    fun shouldSend(pushed: String?, next: String, force: Boolean): Boolean = force || pushed != next

    /**
     * Captures the re-push state for an observed network. Without explicit learned DNS servers,
     * the learned servers for the current media kind (cellular or Wi-Fi) are used.
     */
    fun snapshot(
        observed: NetPath.Observed,
        pathWeak: Boolean = false,
        serverProbeTargetsJson: String? = null,
        region: String? = null,
        learnedDns: List<String>? = null,
    ): Snapshot {
        // Both media spellings count as cellular.
        val cellular = observed.media == "cell" || observed.media == "cellular"
        // An explicit empty list is used as-is; only null falls back to the learned servers for
        // the media kind.
        val dns = learnedDns
            ?: LearnedDns.instanceOrNull()
                ?.anyServers(if (cellular) LearnedDns.Kind.CELLULAR else LearnedDns.Kind.WIFI)
            ?: emptyList()
        // Normalized once so the snapshot field and the setServerProbeTargets command carry the
        // same value.
        val normalizedTargets = serverProbeTargetsJson?.let { ServerProbeTargets.normalize(it) }
        return Snapshot(
            captive(observed.captivePortal, observed.validated),
            probeConfigJson(
                observed.dns,
                observed.gateway,
                observed.strictPrivateDns,
                region,
                normalizedTargets,
                dns,
            ),
            normalizedTargets,
            observed.online,
            cellular,
            pathWeak,
        )
    }

    /** Captive when a portal was detected and the network is not validated. */
    fun captive(portal: Boolean, validated: Boolean): Boolean = portal && !validated

    /**
     * A non-zero rc keeps the previous value, so the next shouldSend comparison still differs and
     * the push is retried. For example, keepIfOk("a", 1, "b") gives "a".
     */
    fun <T> keepIfOk(previous: T, rc: Int, next: T): T = if (rc == 0) next else previous

    data class Snapshot(
        val captive: Boolean,
        val probeJson: String,
        val serverProbeTargetsJson: String?,
        val pathSatisfied: Boolean,
        val cellular: Boolean,
        val pathWeak: Boolean,
    ) {
        /**
         * The full re-apply in install order. `setServerProbeTargets` is only sent when server
         * probe targets are known.
         */
        fun commands(): List<Command> = buildList(6) {
            add(Command("setCaptive", captive.toString()))
            add(Command("updateProbeConfig", probeJson))
            serverProbeTargetsJson?.let { add(Command("setServerProbeTargets", it)) }
            add(Command("setPathSatisfied", pathSatisfied.toString()))
            add(Command("setCellular", cellular.toString()))
            add(Command("setPathWeak", pathWeak.toString()))
        }
    }

    data class Command(val name: String, val value: String)
}
