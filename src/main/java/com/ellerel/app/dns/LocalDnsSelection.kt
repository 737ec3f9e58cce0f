package com.ellerel.app.dns

import com.ellerel.app.net.LearnedDns

/**
 * Chooses the direct (non-tunnel) resolver used as a fallback when the tunnel
 * cannot answer.
 *
 *   1. [candidates] builds an ordered, de-duplicated candidate list from the
 *      network DNS, the carrier DNS and the built-in per-country backups,
 *      leaving out the tunnel's own DNS addresses.
 *   2. [select] probes candidates in order and remembers the first one the
 *      probe accepts, together with the network handle it was proven on.
 *
 * The remembered resolver is scoped to its network handle whenever both the
 * caller and the selection know one; [reset] forgets it.
 */
object LocalDnsSelection {

    /** Host name used when probing a candidate resolver. */
    const val PROBE_NAME = "www.qq.com"

    /**
     * Outcome of one select run; reason is the caller's label, and elapsedMs covers every probe
     * made, failed ones included.
     */
    data class Outcome(
        /** The resolver that answered, or null if none did. */
        val active: String?,
        /** Every candidate probed, in order. */
        val tried: List<String>,
        val reason: String,
        val elapsedMs: Long,
    )

    /** Tunnel DNS addresses reported by the service. */
    @Volatile
    var serviceTunnelDns: List<String> = emptyList()

    /** Tunnel DNS addresses declared by the profile. */
    @Volatile
    var profileTunnelDns: List<String> = emptyList()

    @JvmName("applyProfileTunnelDns")
    fun setProfileTunnelDns(list: List<String>) { profileTunnelDns = list }

    /**
     * Union of both lists after trimming; either source alone is enough to exclude an address.
     */
    val tunnelDns: Set<String> get() = (clean(serviceTunnelDns) + clean(profileTunnelDns)).toSet()

    @Volatile var active: String? = null
        private set

    /** Network handle the active resolver was proven on, if one was known. */
    @Volatile var activeNetwork: Long? = null
        private set

    @Volatile var lastOutcome: Outcome? = null
        private set

    /**
     * A null handle on either side never hides the resolver; only two known, differing handles do.
     */
    fun activeFor(handle: Long?): String? {
        val value = active ?: return null
        val owner = activeNetwork
        // Only a known handle on both sides can invalidate the remembered resolver.
        if (handle != null && owner != null && owner != handle) return null
        return value
    }

    /** Built-in backup resolvers for [country]. */
    fun builtin(country: String): List<String> = DnsLocalFallback.backup(country)

    /** Trimmed, non-empty, de-duplicated entries in their original order. */
    fun clean(list: List<String>): List<String> =
        list.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * Build the ordered candidate list. Precedence, then de-duplicated:
     *
     *   network DNS  >  carrier route DNS  >  built-in for [country]
     *
     * Addresses in [exclude] (the tunnel DNS by default) and unusable entries
     * are left out.
     */
    fun candidates(
        network: List<String>,
        carrier: List<String>,
        country: String,
        exclude: Set<String> = tunnelDns,
    ): List<String> {
        val excluded = exclude.map { it.trim() }.toSet()
        // distinct keeps the first copy, so an address in both network and carrier lists stays in
        // the network position. Built-in entries skip clean but still pass the exclusion and
        // usability filter.
        return (clean(network) + clean(carrier) + builtin(country))
            .filter { it !in excluded && LearnedDns.usable(it) }
            .distinct()
    }

    /**
     * Probe candidates in order; the first one [probe] accepts becomes the
     * active resolver for [networkHandle]. A probe that throws counts as a
     * rejection. If none is accepted, the active resolver is cleared.
     */
    fun select(
        candidates: List<String>,
        reason: String,
        now: () -> Long = { System.nanoTime() / 1_000_000L },
        networkHandle: Long? = null,
        probe: (String) -> Boolean,
    ): Outcome {
        val start = now()
        val tried = ArrayList<String>()
        for (c in candidates) {
            // Added before probing, so an accepted resolver is always the last entry of tried.
            tried += c
            val ok = try {
                probe(c)
            } catch (_: Throwable) {
                false
            }
            if (ok) {
                active = c
                activeNetwork = networkHandle
                val out = Outcome(c, tried, reason, now() - start)
                lastOutcome = out
                return out
            }
        }
        // Also reached with an empty candidate list, which clears any earlier choice.
        active = null
        activeNetwork = null
        val out = Outcome(null, tried, reason, now() - start)
        lastOutcome = out
        return out
    }

    /**
     * Order a per-network candidate list so the active resolver, if any and
     * not excluded, leads the rest; the remaining order is kept.
     */
    fun preferActive(network: List<String>, exclude: Set<String> = tunnelDns): List<String> {
        val a = active ?: return clean(network).filter { it !in exclude }
        val rest = clean(network).filter { it !in exclude }
        // The active resolver leads even when the network list lacks it; active "b" with ["a","b"]
        // gives ["b","a"].
        return if (a in exclude) rest else (listOf(a) + rest).distinct()
    }

    /**
     * Accepts a reply only if it matches [id], is a response with no error
     * code, carries at least one address and is not a sinkhole answer.
     */
    fun validAnswer(id: Int, reply: ByteArray?): Boolean {
        // 12 bytes is the fixed DNS header; shorter replies cannot hold ID and flags.
        if (reply == null || reply.size < 12) return false
        val replyId = ((reply[0].toInt() and 0xff) shl 8) or (reply[1].toInt() and 0xff)
        // Only the low 16 bits of id count, so id 0x10001 matches reply ID 1.
        if (replyId != (id and 0xffff)) return false
        // QR flag is the top bit of byte 2; RCODE is the low nibble of byte 3.
        val response = (reply[2].toInt() and 0x80) != 0
        val rcode = reply[3].toInt() and 0x0f
        return response && rcode == 0 && DnsAnswerIps.parse(reply).isNotEmpty() &&
            !DnsAnswerIps.sinkhole(reply)
    }

    /** Forget the active resolver and the last outcome. */
    fun reset() {
        active = null
        activeNetwork = null
        lastOutcome = null
    }
}
