/*
 * Turns a raw IPv4 packet into DNS A-record answers. udpResponsePayload checks the IP and UDP
 * headers and returns the DNS message. parse walks its question and answer sections, using nameEnd
 * to skip names, and sinkhole judges parse's result.
 */
package com.ellerel.app.dns

/**
 * 抽取并解释 IPv4 UDP DNS 响应（纯函数，可在安卓外测试）。
 *
 * 解析失败/格式不认识一律返回 null/空。
 */
object DnsAnswerIps {

    data class Answer(val ip: String, val ttlSeconds: Long)

    /** 从 IPv4 UDP 包（源端口 53）里取出 DNS 响应载荷；否则 null。 */
    fun udpResponsePayload(packet: ByteArray): ByteArray? {
        /**
         * Needs 28 bytes for a minimal IP plus UDP header, IP version 4, and protocol byte 9 equal
         * to 17 (UDP).
         */
        if (packet.size < 28 || (packet[0].toInt() ushr 4) != 4) return null
        if (packet[9].toInt() != 17) return null
        /**
         * IHL counts 32-bit words: a nibble of 5 gives 20 bytes, and 6 gives 24.
         */
        val ipHdr = (packet[0].toInt() and 0x0f) * 4
        if (ipHdr < 20 || ipHdr + 8 > packet.size) return null
        if (u16(packet, ipHdr) != 53) return null
        val udpLen = u16(packet, ipHdr + 4)
        /**
         * udpLen includes the 8-byte UDP header, and 12 more bytes are needed for the DNS header.
         * The copy stops at udpLen, so trailing bytes are dropped.
         */
        if (udpLen < 8 + 12 || ipHdr + udpLen > packet.size) return null
        val flags = u16(packet, ipHdr + 8 + 2)
        if (flags and 0x8000 == 0) return null // 不是响应
        return packet.copyOfRange(ipHdr + 8, ipHdr + udpLen)
    }

    /**
     * 提取 A 记录 IP（TTL>0，上限 3600s），去重保序。
     * RCODE≠0、QDCOUNT 不为 1、载荷有越界，一律返回空列表。
     */
    fun parse(payload: ByteArray): List<Answer> {
        if (payload.size < 12 || payload[2].toInt() and 0x80 == 0) return emptyList()
        if (payload[3].toInt() and 0x0f != 0) return emptyList() // RCODE 必须为 0
        val qd = u16(payload, 4)
        val an = u16(payload, 6)
        // Any bound failure below returns empty, discarding answers already collected.
        if (qd != 1 || an > 256) return emptyList()
        var off = 12
        off = nameEnd(payload, off) ?: return emptyList()
        if (off + 4 > payload.size) return emptyList()
        off += 4 // QTYPE + QCLASS
        val out = mutableListOf<Answer>()
        for (i in 0 until an) {
            off = nameEnd(payload, off) ?: return emptyList()
            if (off + 10 > payload.size) return emptyList()
            val type = u16(payload, off)
            val clazz = u16(payload, off + 2)
            val ttl = ((payload[off + 4].toLong() and 0xff) shl 24) or
                ((payload[off + 5].toLong() and 0xff) shl 16) or
                ((payload[off + 6].toLong() and 0xff) shl 8) or
                (payload[off + 7].toLong() and 0xff)
            val rdLen = u16(payload, off + 8)
            off += 10
            if (off + rdLen > payload.size) return emptyList()
            if (type == 1 && clazz == 1 && rdLen == 4 && ttl > 0) {
                val ip = (0..3).joinToString(".") { (payload[off + it].toInt() and 0xff).toString() }
                out.add(Answer(ip, ttl.coerceAtMost(3600)))
            }
            off += rdLen
        }
        return out.distinctBy { it.ip }
    }

    /**
     * 所有 A 记录都落在 0.x.x.x 或 127.x.x.x 时视为 sinkhole 假答案；混合记录或无记录不算。
     */
    fun sinkhole(payload: ByteArray): Boolean {
        val answers = parse(payload)
        return answers.isNotEmpty() && answers.all { it.ip.startsWith("0.") || it.ip.startsWith("127.") }
    }

    /** 定位一个（可能带压缩指针的）DNS 域名之后的偏移；解析不了返回 null。 */
    private fun nameEnd(data: ByteArray, from: Int): Int? {
        var i = from
        var hops = 0
        while (i < data.size) {
            if (hops++ >= 128) return null
            val len = data[i].toInt() and 0xff
            if (len == 0) return i + 1
            // Top bits 11 mark a compression pointer. Its target is only bounds-checked, not
            // followed, since the name ends two bytes later either way.
            if (len and 0xc0 == 0xc0) {
                if (i + 1 >= data.size || ((len and 0x3f) shl 8) or (data[i + 1].toInt() and 0xff) >= data.size) return null
                return i + 2
            }
            if (len > 63 || i + 1 + len > data.size) return null
            i += 1 + len
        }
        return null
    }

    private fun u16(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)
}
