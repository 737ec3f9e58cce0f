/*
 * Chooses DNS resolvers for probes that go outside the tunnel. It prefers servers discovered from
 * the system, then the list remembered for the same interface, then learned servers, and finally a
 * region and country fallback order. The instance keeps that list per interface key, and a new key
 * or clear() drops it. Trimmed tunnel DNS addresses and the tunnel VIP are filtered out of the
 * discovered and learned lists and are passed as the blocked set to the fallback.
 */
package com.ellerel.app.net

import com.ellerel.app.dns.DnsLocalFallback
import com.ellerel.app.split.SplitRuntime

class ProbeDnsList(
) {
    /**
     * Interface the saved list belongs to; it is empty before the first call and after clear().
     */
    private var ifaceKey: String = ""
    /**
     * Last usable discovered list, capped at MAX; it is still returned when a later discovery for
     * the same key comes back empty.
     */
    private var saved: List<String> = emptyList()

    /**
     * Final ordered resolver list for underlay probes. Never the tunnel VIP/DNS
     * we are currently connected through.
     */
    fun resolvers(
        ifaceKey: String,
        discovered: List<String>,
        tunnelDns: Set<String>,
        tunnelVip: String,
        regionDns: List<String> = SplitRuntime.regionDnsServers,
        country: String = SplitRuntime.country,
        learned: List<String> = LearnedDns.instanceOrNull()?.anyServers(null) ?: emptyList(),
    ): List<String> {
        val blocked = blocked(tunnelDns, tunnelVip)
        val picked = networkResolvers(ifaceKey, discovered, tunnelDns, tunnelVip, learned)
        // The fallback runs only when network, saved and learned resolvers are all empty after
        // filtering.
        if (picked.isNotEmpty()) return picked
        return DnsLocalFallback.resolverOrder(emptyList(), regionDns, country, blocked)
    }

    /**
     * Network resolvers we would use for underlay, remembered per interface,
     * falling back to learned ones (may be empty).
     */
    fun networkResolvers(
        ifaceKey: String,
        discovered: List<String>,
        tunnelDns: Set<String>,
        tunnelVip: String,
        learned: List<String> = LearnedDns.instanceOrNull()?.anyServers(null) ?: emptyList(),
    ): List<String> {
        // A new key discards the saved list so that a previous network's resolvers are not reused.
        if (ifaceKey != this.ifaceKey) {
            saved = emptyList()
            this.ifaceKey = ifaceKey
        }
        val blocked = blocked(tunnelDns, tunnelVip)

        val fromSystem = discovered
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in blocked }
        if (fromSystem.isNotEmpty()) {
            // For example, six usable entries keep the first four.
            saved = fromSystem.take(MAX)
        }
        if (saved.isNotEmpty()) return saved

        // Learned servers are used only when nothing is saved for this key, and they are never
        // stored in saved.
        return learned
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in blocked }
            .take(MAX)
    }

    /**
     * Blank entries are skipped, so only real tunnel addresses end up blocked.
     */
    private fun blocked(tunnelDns: Set<String>, tunnelVip: String): Set<String> {
        val blocked = HashSet<String>()
        for (d in tunnelDns) {
            d.trim().takeIf { it.isNotEmpty() }?.let(blocked::add)
        }
        tunnelVip.trim().takeIf { it.isNotEmpty() }?.let(blocked::add)
        return blocked
    }

    fun clear() {
        ifaceKey = ""
        saved = emptyList()
    }

    companion object {
        const val MAX = 4
    }
}
