package com.ellerel.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.vpn.ElleRelService

/**
 * LearnedDns — remembers the user's *own* resolvers, but only ones the **tunnel
 * itself** verified. Observing the physical networks never stores anything by itself.
 */
class LearnedDns(
    private val store: Store,
    private val currentKey: () -> String = {
        runCatching { FallbackDns.currentKey }.getOrDefault("")
    },
    /** ISO country for the cellular fallback bucket. */
    private val region: () -> String = {
        regionKey(runCatching { SplitRuntime.country }.getOrDefault(""))
    },
) {
    // The key string also forms the legacy preference names PREFIX + key that dropLegacy deletes,
    // so changing it would leave old rows in place.
    enum class Kind(val key: String) { WIFI("wifi"), CELLULAR("cellular") }

    // Learned carries at most MAX_SERVERS cleaned IPv4 strings; Skipped carries a short reason
    // code that learnFromSystem logs as learn_skipped:<reason>.
    sealed class Result {
        data class Learned(val kind: Kind, val servers: List<String>) : Result()
        data class Skipped(val reason: String) : Result()
    }

    // A null kind means the network is neither Wi-Fi nor cellular; tunnelDns lists resolvers seen
    // on VPN networks so they are never mistaken for the physical network's own.
    data class Observation(
        val kind: Kind?,
        val iface: String,
        val dns: List<String>,
        val otherVpnActive: Boolean,
        val ownVpnConnected: Boolean,
        val tunnelDns: Set<String> = emptySet(),
    )

    // The default remove does nothing and the default keys is empty, so a Store that keeps them
    // migrates and deletes no legacy rows.
    interface Store {
        fun get(key: String): String?
        fun put(key: String, value: String)
        fun remove(key: String) {}
        fun keys(): Set<String> = emptySet()
    }

    // Read and written only while holding this instance's lock, so the legacy cleanup runs at most
    // once per instance.
    private var legacyDropped = false

    /**
     * Annotate a physical-network observation. **Does not persist DNS** — persisting
     * happens only in [recordVerified].
     */
    fun learn(o: Observation): Result = learnAll(listOf(o)).first()

    /** Classifies a snapshot of networks. */
    fun learnAll(observations: List<Observation>): List<Result> {
        // Only the one-time cleanup needs the lock; decide reads no instance state, so the mapping
        // runs outside it.
        synchronized(this) { dropLegacy() }
        return observations.map { decide(it) }
    }

    /**
     * Persist a resolver that was verified **through the tunnel**.
     * Older verified entries survive (newest first, capped).
     */
    fun recordVerified(networkKey: String, server: String, tunnelDns: Set<String> = emptySet()): Boolean {
        val k = networkKey.trim()
        // validKey needs a wifi: or cell: prefix followed by at least one more character, so a
        // bare "wifi:" is refused before anything is read.
        if (!validKey(k)) return false
        val ip = server.trim()
        // Rejects anything that is not a usable IPv4 address, any resolver the tunnel itself
        // advertises, and anything FallbackDns.isPublicDns reports.
        if (!usable(ip) || ip in tunnelDns || FallbackDns.isPublicDns(ip)) return false
        synchronized(this) {
            dropLegacy()
            val cfg = NET_PREFIX + k
            val old = parse(store.get(cfg))
            val next = (listOf(ip) + old.filterNot { it == ip }).take(MAX_SERVERS)
            // Recording a server that is already first leaves the list unchanged, so nothing is
            // written and false is returned.
            if (next == old) return false
            store.put(cfg, next.joinToString(","))
            return true
        }
    }

    fun recordVerifiedCarrier(regionCode: String, server: String, tunnelDns: Set<String> = emptySet()): Boolean =
        recordVerified(cellKey(regionCode), server, tunnelDns)

    @Synchronized
    fun forKey(networkKey: String): List<String> {
        // Runs the cleanup before reading, so a stale carrier_dns_ row is migrated before the
        // cell: bucket is looked up.
        dropLegacy()
        val k = networkKey.trim()
        if (!validKey(k)) return emptyList()
        return parse(store.get(NET_PREFIX + k))
    }

    /** Carrier-wide bucket for the given region. */
    fun carrier(regionCode: String): List<String> = forKey(cellKey(regionCode))

    /** Servers for the active network key (tunnel-verified only). */
    fun servers(kind: Kind? = null): List<String> {
        val active = currentKey()
        // When currentKey throws, the default lambda yields an empty string, which is invalid
        // here, so lookup falls through to the carrier bucket.
        if (validKey(active)) return forKey(active)
        // No active SSID/carrier; try the carrier bucket of the active country.
        return carrier(region())
    }

    /** Same as [servers]. */
    fun anyServers(kind: Kind?): List<String> = servers(kind)

    private fun dropLegacy() {
        if (legacyDropped) return
        legacyDropped = true
        // Removes every row of the older storage scheme: the shared key and one row per Kind.
        store.remove(SHARED_KEY)
        Kind.values().forEach { store.remove(PREFIX + it.key) }
        // Old `carrier_dns_<ISO>` rows move into the `cell:` bucket (non-public
        // resolvers only) when that bucket is still empty; the old row is removed
        // either way.
        store.keys().filter { it.startsWith(CARRIER_PREFIX) }.forEach { old ->
            val iso = old.removePrefix(CARRIER_PREFIX)
            // Old rows keep only usable, non-public addresses, so a row holding only public
            // resolvers migrates nothing but is still deleted.
            val rows = parse(store.get(old)).filter { !FallbackDns.isPublicDns(it) }
            val cfg = NET_PREFIX + cellKey(iso)
            // An existing cell: bucket wins over migrated data and is never overwritten.
            if (rows.isNotEmpty() && store.get(cfg).isNullOrBlank()) {
                store.put(cfg, rows.joinToString(","))
            }
            store.remove(old)
        }
    }

    // Blank input, empty pieces and malformed entries are dropped, so a corrupt stored value reads
    // as an empty list rather than failing.
    private fun parse(raw: String?): List<String> =
        (raw ?: "").split(',').map { it.trim() }.filter(::usable).distinct()

    companion object {
        const val TAG = "LearnedDns"
        private const val PREFIX = "learned_dns_"
        const val NET_PREFIX = "net_dns_"
        const val CARRIER_PREFIX = "carrier_dns_"
        const val MAX_SERVERS = 4
        const val SHARED_KEY = "learned_dns_shared"

        // regionKey never returns an empty string, so every result passes validKey.
        fun cellKey(regionCode: String): String = "cell:${regionKey(regionCode)}"

        fun validKey(key: String): Boolean =
            (key.startsWith("wifi:") && key.length > 5) || (key.startsWith("cell:") && key.length > 5)

        fun regionKey(country: String): String {
            val c = country.trim().uppercase()
            // Blank or whitespace-only input becomes "CN"; " de " becomes "DE".
            return c.ifEmpty { "CN" }
        }

        fun decide(o: Observation): Result {
            // The checks run in order, so with both VPN flags set the reason is other_vpn.
            if (o.otherVpnActive) return Result.Skipped("other_vpn")
            if (o.ownVpnConnected) return Result.Skipped("own_vpn")
            val kind = o.kind ?: return Result.Skipped("not_physical")
            // An interface such as tun0 or wg1 is treated as a tunnel even when its transport says
            // Wi-Fi or cellular.
            if (tunnelIface(o.iface)) return Result.Skipped("other_vpn")
            // Strips any %scope suffix; "fe80::1%wlan0" becomes "fe80::1", which then fails usable
            // because it is not dotted IPv4.
            val clean = o.dns.map { it.trim().substringBefore('%') }
                .filter { usable(it) && it !in o.tunnelDns }
                .distinct()
                .take(MAX_SERVERS)
            if (clean.isEmpty()) return Result.Skipped("no_dns")
            return Result.Learned(kind, clean)
        }

        fun tunnelIface(name: String): Boolean {
            val n = name.lowercase()
            // This is a plain prefix test: "wlan0" passes, and any name starting with one of these
            // strings counts as a tunnel.
            return listOf("tun", "ipsec", "ppp", "wg", "utun", "tap", "gre", "l2tp").any { n.startsWith(it) }
        }

        fun usable(ip: String): Boolean {
            val p = ip.split('.')
            if (p.size != 4) return false
            // A non-numeric or empty part, as in "10..0.1", exits the whole function with false.
            val n = p.map { it.toIntOrNull() ?: return false }
            if (n.any { it !in 0..255 }) return false
            if (n[0] == 0 || n[0] == 127 || n[0] >= 224) return false
            if (n[0] == 169 && n[1] == 254) return false
            if (n[0] == 100 && n[1] in 64..127) return false
            if (n[0] == 198 && (n[1] == 18 || n[1] == 19)) return false
            return true
        }

        // Double-checked singleton: the volatile read skips the lock once the instance exists.
        @Volatile private var shared: LearnedDns? = null

        fun get(context: Context): LearnedDns = shared ?: synchronized(this) {
            shared ?: run {
                // Uses the application context, so the singleton does not hold on to whatever
                // context the caller passed.
                val prefs = context.applicationContext
                    .getSharedPreferences("learned_dns", Context.MODE_PRIVATE)
                LearnedDns(object : Store {
                    override fun get(key: String): String? = prefs.getString(key, null)
                    override fun put(key: String, value: String) {
                        // apply() queues the write asynchronously, but later get calls already see
                        // the new value.
                        prefs.edit().putString(key, value).apply()
                    }
                    override fun remove(key: String) {
                        // Skips writing when the key is absent, so repeated cleanup passes do not
                        // trigger an edit.
                        if (prefs.contains(key)) prefs.edit().remove(key).apply()
                    }
                    override fun keys(): Set<String> = prefs.all.keys.toSet()
                }).also { shared = it }
            }
        }

        fun instanceOrNull(): LearnedDns? = shared

        fun learnFromSystem(context: Context, ownVpnConnected: Boolean) {
            val learned = get(context)
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            // Any exception from the connectivity queries is swallowed, so a failed scan simply
            // records and logs nothing.
            runCatching {
                val networks = cm.allNetworks.mapNotNull { n ->
                    val caps = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
                    Triple(n, caps, cm.getLinkProperties(n))
                }
                val tunnelDns = networks
                    .filter { (_, caps, _) -> caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                    .flatMap { (_, _, lp) -> lp?.dnsServers.orEmpty() }
                    .mapNotNull { it.hostAddress }
                    .toSet()
                // Another VPN counts as active only if some VPN network exists while neither the
                // caller's flag nor ElleRelService.isRunning() reports this app's own tunnel.
                val otherVpn = networks.any { (_, caps, _) ->
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } && !ownVpnConnected && !ElleRelService.isRunning()
                // VPN networks are left out here; other networks that are neither Wi-Fi nor
                // cellular get a null kind and end as not_physical.
                val observed = networks
                    .filterNot { (_, caps, _) -> caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                    .map { (_, caps, lp) ->
                    LearnedDns.Observation(
                        kind = when {
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> LearnedDns.Kind.WIFI
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> LearnedDns.Kind.CELLULAR
                            else -> null
                        },
                        iface = lp?.interfaceName.orEmpty(),
                        dns = lp?.dnsServers.orEmpty().mapNotNull { it.hostAddress },
                        otherVpnActive = otherVpn,
                        ownVpnConnected = ownVpnConnected || ElleRelService.isRunning(),
                        tunnelDns = tunnelDns,
                    )
                }
                // Results are only logged; storage happens solely through recordVerified after the
                // tunnel confirms an answer.
                learned.learnAll(observed).forEach { r ->
                    when (r) {
                        is LearnedDns.Result.Learned ->
                            Log.i(TAG, "seen ${r.kind.key} n=${r.servers.size} (stored only after a verified answer, per network key)")
                        is LearnedDns.Result.Skipped ->
                            Log.i(TAG, "learn_skipped:${r.reason}")
                    }
                }
            }
        }
    }
}
