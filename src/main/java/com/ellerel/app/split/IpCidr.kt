/*
 * Holds an IPv4 CIDR as a Long network value plus prefix length, derives its mask, first and last
 * address, and converts to and from dotted text. The constructor only checks the prefix, so start
 * is what masks off host bits.
 */
package com.ellerel.app.split

/** A single IPv4 CIDR (network + prefix). */
data class IpCidr(val network: Long, val prefix: Int) {
    init {
        // A prefix outside 0..32 throws IllegalArgumentException.
        require(prefix in 0..32) { "prefix $prefix" }
    }

    val mask: Long
        get() = when {
            prefix == 0 -> 0L
            prefix >= 32 -> 0xFFFFFFFFL
            else -> (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        }

    val start: Long get() = network and mask
    val end: Long get() = when {
        prefix >= 32 -> start
        prefix == 0 -> 0xFFFFFFFFL
        else -> (start + (1L shl (32 - prefix)) - 1) and 0xFFFFFFFFL
    }

    fun dotted(): String = "${ipString(start)}/$prefix"
    fun networkDotted(): String = ipString(start)

    companion object {
        /** Parse `a.b.c.d/len`, `a.b.c.d`, or a comment/blank line (→ null). */
        fun parse(raw: String): IpCidr? {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return null
            val parts = line.split("/", limit = 2)
            val ip = parseIPv4(parts[0]) ?: return null
            // No length means a single host (/32), and a non-numeric length rejects the line.
            val prefix = if (parts.size == 2) parts[1].toIntOrNull() ?: return null else 32
            if (prefix !in 0..32) return null
            val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
            return IpCidr(ip and mask, prefix)
        }

        /** A /32 host route. */
        fun host32(ip: String): IpCidr? = parseIPv4(ip.trim())?.let { IpCidr(it, 32) }

        fun parseIPv4(s: String): Long? {
            val octets = s.split('.')
            if (octets.size != 4) return null
            var v = 0L
            for (o in octets) {
                // Empty octets, as in "1..2.3", fail here.
                val b = o.toIntOrNull() ?: return null
                if (b !in 0..255) return null
                v = (v shl 8) or b.toLong()
            }
            return v and 0xFFFFFFFFL
        }

        fun ipString(ip: Long): String =
            "${(ip shr 24) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 8) and 0xFF}.${ip and 0xFF}"
    }
}
