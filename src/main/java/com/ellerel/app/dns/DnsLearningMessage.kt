package com.ellerel.app.dns

/**
 * The parts of a DNS answer the learning path reads: the question name, its IPv4 answers
 * (big-endian ints), the CNAME targets in answer order and the lowest answer TTL.
 * Anything but a NOERROR response with one question parses to null.
 */
class DnsLearningMessage(val name: String, val ipv4: IntArray, val cnames: Array<String>, val ttl: Int) {
    companion object {
        fun parse(b: ByteArray): DnsLearningMessage? {
            if (b.size < 12 || (b[2].toInt() and 0x80) == 0 || (b[3].toInt() and 0x0f) != 0) return null
            if (u16(b, 4) != 1) return null
            val (name, qEnd) = OfflineDnsCache.name(b, 12) ?: return null
            var off = qEnd + 4
            if (off > b.size) return null
            val ips = ArrayList<Int>()
            val cnames = ArrayList<String>()
            var ttl = Int.MAX_VALUE
            repeat(u16(b, 6)) {
                off = OfflineDnsCache.name(b, off)?.second ?: return null
                if (off + 10 > b.size) return null
                val type = u16(b, off)
                val rrTtl = (u16(b, off + 4) shl 16) or u16(b, off + 6)
                val rdl = u16(b, off + 8)
                off += 10
                if (off + rdl > b.size) return null
                // Only class IN A and CNAME records count; a TTL of 2^31 or more reads negative and
                // is taken as the maximum.
                if (u16(b, off - 8) == 1 && (type == 1 || type == 5)) {
                    if (type == 1 && rdl == 4) ips += (u16(b, off) shl 16) or u16(b, off + 2)
                    if (type == 5) cnames += OfflineDnsCache.name(b, off)?.first ?: return null
                    ttl = minOf(ttl, if (rrTtl < 0) Int.MAX_VALUE else rrTtl)
                }
                off += rdl
            }
            return DnsLearningMessage(name, ips.toIntArray(), cnames.toTypedArray(), if (ttl == Int.MAX_VALUE) 0 else ttl)
        }

        private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)
    }
}
