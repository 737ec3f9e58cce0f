package com.ellerel.app.net

/**
 * Physical network change detection: interface filtering, media collapsing and the pure
 * decision whether a network change should trigger a reconnect.
 */
object PhysPath {
    /**
     * Interfaces that are never treated as the real path: hotspot/tether/usb-gadget
     * interfaces and loopback.
     */
    private val ignoredExact = setOf("ap0", "rndis0", "wlan1", "swlan0", "softap0", "usb0",
        "lo")

    /** Prefixes of tunnel/virtual interfaces, ignored when followed only by digits. */
    private val ignoredPrefixes = listOf("tun", "utun", "dummy")

    /**
     * False for blank names, ignored exact names, and tun*, utun*, dummy* interfaces
     * (prefix followed only by digits); true otherwise.
     */
    fun keepIface(name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        // Matching is exact and case-sensitive after trimming. "wlan1" is ignored but "wlan0" is
        // kept.
        if (n in ignoredExact) return false
        for (p in ignoredPrefixes) {
            // The bare prefix is dropped too. "tun0" and "utun12" are ignored, while "tunnel0" and
            // "dummy0x" are kept because the rest is not all digits.
            if (n == p || (n.startsWith(p) && n.removePrefix(p).all { it.isDigit() })) return false
        }
        return true
    }

    /** Collapse tracked Network medias to one physical-path media: wifi, then cell, then eth. */
    fun primaryMedia(medias: Collection<String>): String = when {
        "wifi" in medias -> "wifi"
        "cell" in medias -> "cell"
        "eth" in medias -> "eth"
        else -> ""
    }

    /** A view of one tracked Network for the pure handoff decision (no Android types). */
    data class Snapshot(
        val satisfied: Boolean,
        val media: String,
        val ifaces: List<String>,
        /** Whether the network is validated; part of the fingerprint. */
        val validated: Boolean = false,
    ) {
        /** The fingerprint: satisfied + media + validated + sorted, filtered interfaces. */
        val fingerprint: String
            get() = "${if (satisfied) "up" else "down"}|$media|${if (validated) "val" else "noval"}|if=${
                ifaces.filter { PhysPath.keepIface(it) }.distinct().sorted().joinToString(",")
            }"
    }

    /**
     * Pure physical-change decision. Returns a reason string, or null when no reconnect is needed:
     *  - next not satisfied: "phys_network_lost" if a satisfied network existed and not already down.
     *  - no previous satisfied snapshot: "phys_network_wake" if down.
     *  - media changed between two known medias: "phys_network_handoff".
     *  - fingerprint changed: "phys_network_changed".
     *  - otherwise "phys_network_wake" if down.
     */
    fun decision(lastSatisfied: Snapshot?, wasDown: Boolean, next: Snapshot): String? = when {
        // A loss is reported once: nothing is reported when already down or when no satisfied
        // network was ever seen.
        !next.satisfied -> if (!wasDown && lastSatisfied != null) "phys_network_lost" else null
        // A first satisfied snapshot is silent unless it follows a down state.
        lastSatisfied == null -> if (wasDown) "phys_network_wake" else null
        else -> {
            // An empty media on either side is never a handoff and falls through to the
            // fingerprint comparison.
            val mediaMoved = lastSatisfied.media.isNotEmpty() && next.media.isNotEmpty() && lastSatisfied.media != next.media
            when {
                mediaMoved -> "phys_network_handoff"
                // The fingerprint includes validation, so gaining validation alone reports
                // "phys_network_changed".
                lastSatisfied.fingerprint != next.fingerprint -> "phys_network_changed"
                // Precedence is handoff, then changed, then wake.
                wasDown -> "phys_network_wake"
                else -> null
            }
        }
    }
}
