package com.ellerel.app.net

/**
 * Picks the real (non-VPN) network path to observe from per-Network views and derives its
 * media, fingerprint and control-plane evidence ([observe]).
 */
object NetPath {
    /** Fingerprint reported when no usable path is selected. */
    const val DOWN = "down"

    /**
     * Snapshot of one Android Network (no Android types, so it stays unit-testable): its handle,
     * VPN/internet/validation flags, transport, interface, addresses and control-plane details.
     */
    data class View(
        val handle: Long,
        val vpn: Boolean,
        val internet: Boolean,
        val validated: Boolean,
        val transport: String,
        val iface: String,
        val addresses: List<String>,
        val dns: List<String> = emptyList(),
        val gateway: String? = null,
        val captivePortal: Boolean = false,
        val strictPrivateDns: Boolean = false,
    )

    /**
     * Chooses the view to observe. A non-VPN active network is used when it has internet. When
     * the active network is a VPN, the best other non-VPN network with internet is picked,
     * preferring validated networks, then by [transportRank].
     */
    fun select(active: View?, all: List<View>): View? {
        if (active == null) return null
        /**
         * A non-VPN active network without internet yields null, and the other networks are not
         * consulted.
         */
        if (!active.vpn) return if (active.internet) active else null
        /**
         * Returns null when no other network qualifies. Among equally ranked candidates, the
         * earliest one in all wins, because minWithOrNull keeps the first minimum.
         */
        return all.filter { !it.vpn && it.internet && it.handle != active.handle }
            .minWithOrNull(compareBy({ if (it.validated) 0 else 1 }, { transportRank(it.transport) }))
    }

    /** Transport preference: WiFi > Ethernet > Cellular > other. */
    fun transportRank(transport: String): Int = when (mediaOf(transport)) {
        "wifi" -> 0
        "eth" -> 1
        "cell" -> 2
        else -> 3
    }

    /**
     * [select] + media + [fingerprint] + validation — the classification input.
     */
    fun observe(active: View?, all: List<View> = emptyList()): Observed {
        // Offline is reported as empty media with the DOWN fingerprint, and the control-plane
        // fields keep their defaults.
        val view = select(active, all) ?: return Observed(false, "", DOWN, false)
        return Observed(
            online = true,
            media = mediaOf(view.transport),
            fingerprint = fingerprint(view),
            validated = view.validated,
            dns = view.dns,
            gateway = view.gateway,
            captivePortal = view.captivePortal,
            strictPrivateDns = view.strictPrivateDns,
        )
    }

    /** Coarse transport class hint (wifi/cell/eth) for the observed path. */
    fun mediaOf(transport: String): String = when (transport) {
        "wifi" -> "wifi"; "cellular", "cell" -> "cell"; "ethernet", "eth" -> "eth"; else -> ""
    }

    /**
     * A fingerprint of a view: the Android per-Network handle plus the kept physical
     * interface plus the sorted IPv4 literal set.
     */
    fun fingerprint(net: View): String {
        val addr = ipv4Addresses(net.addresses)
        // Ignored interfaces such as tunnels, hotspot and loopback become an empty name, so the
        // handle and the addresses alone distinguish the view.
        val iface = net.iface.trim().let { if (it.isNotEmpty() && PhysPath.keepIface(it)) it else "" }
        return "h=${net.handle}|if=$iface|addr=${addr.joinToString(",")}"
    }

    fun ipv4Addresses(addresses: List<String>): List<String> =
        addresses.asSequence().map { it.trim() }
            .filter { it.isNotEmpty() && '.' in it && ':' !in it }
            .distinct().sorted().toList()

    data class Observed(
        val online: Boolean,
        val media: String,
        /** Stable signature (or [DOWN]) of the observed path. */
        val fingerprint: String,
        val validated: Boolean,
        /** Control-plane evidence of the selected view. */
        val dns: List<String> = emptyList(),
        val gateway: String? = null,
        val captivePortal: Boolean = false,
        val strictPrivateDns: Boolean = false,
    )
}
