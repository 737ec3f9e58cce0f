package com.ellerel.app.share

import com.ellerel.app.split.IpCidr

/**
 * Remembered DNS answers and whether each one was routed through the tunnel.
 *
 * Only ordinary IPv4 unicast addresses are kept. A live tunnelled lease is not
 * downgraded by a later direct observation of the same address.
 *
 * The set is bounded by [cap]. Eviction drops the oldest non-tunnelled entry
 * first; if every entry is tunnelled, the newest observation is dropped instead.
 *
 * Leases are bound to a scope (see [rescope]); a scope change drops them all.
 */
class DnsRouteLeases(
    private val cap: Int = 4096,
) {
    // LinkedHashMap preserves insertion order, which IS the eviction order:
    // re-observing an address moves it to the back, so the front is the oldest.
    private val entries = LinkedHashMap<String, Lease>()

    data class Lease(val tunnel: Boolean, val expires: Long)

    @Synchronized
    fun observe(ip: String, tunnel: Boolean, expires: Long, now: Long) {
        val addr = IpCidr.parseIPv4(ip) ?: return
        // Skip 0.0.0.0, the multicast/reserved range (224.0.0.0 and above)
        // and loopback.
        if (addr == 0L || addr >= 0xE0000000L || addr ushr 24 == 127L) return
        // An expired lease counts as absent, so a direct observation may replace a lapsed
        // tunnelled one.
        val live = entries[ip]?.takeIf { it.expires > now }
        // A live tunnelled lease outranks a direct observation.
        if (live?.tunnel == true && !tunnel) return

        // Re-observation refreshes recency as well as extending life.
        entries.remove(ip)
        // A live lease's expiry is never shortened: a lease live until 500, re-observed with 300,
        // keeps 500.
        entries[ip] = Lease(tunnel, maxOf(expires, live?.expires ?: 0L))
        while (entries.size > cap) {
            // The new entry sits at the back, so it is evicted only when no older direct entry
            // exists.
            val victim = entries.entries.firstOrNull { !it.value.tunnel }
                ?: run {
                    // Every entry is tunnelled: drop the new observation instead.
                    entries.remove(ip)
                    return
                }
            entries.remove(victim.key)
        }
    }

    /** Live entries. Expired ones are pruned here. */
    @Synchronized
    fun snapshot(now: Long): Map<String, Lease> {
        // Expired entries are removed only here; until then they still count toward cap.
        entries.entries.removeAll { it.value.expires <= now }
        return entries.toMap()
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    @Synchronized
    fun size(): Int = entries.size

    private var scope: String = ""

    /**
     * Bind the set to [next]. If a scope was already set and differs from
     * [next], every lease recorded under the old one is dropped.
     * Returns whether the leases were dropped.
     */
    @Synchronized
    fun rescope(next: String): Boolean {
        // An empty scope means unbound, so the first binding never drops leases.
        val flipped = scope.isNotEmpty() && scope != next
        if (flipped) entries.clear()
        scope = next
        return flipped
    }

    /**
     * scope(" us ", 3) yields "US|3", so case and padding of country never flip the scope.
     */
    companion object {
        /** Identity of the egress the leases are about; any change flips it. */
        fun scope(country: String, version: Long): String =
            "${country.trim().uppercase()}|$version"
    }
}
