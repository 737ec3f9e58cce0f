package com.ellerel.app.dns

/**
 * Minimalne podstawowe parsowanie / tworzenie pakietów (IPv4/UDP po :53 + DNS).
 * Hand-rolled.
 */
object Ipv4Dns {

    data class Query(
        val id: Int,             // DNS transaction id
        val name: String,        // QNAME z kropkami (lowercase nie — jak w pakiecie)
        val type: Int,
        val cls: Int,
        val payload: ByteArray,  // kompletny DNS payload żądania
        val srcIp: ByteArray,    // adres urządzenia (src)
        val dstIp: ByteArray,    // adres resolvera (dst)
        val srcPort: Int,
        val dstPort: Int,        // zawsze 53
    )

    /**
     * Sparsuj pakiet TUN jako zapytanie DNS do :53, lub null jeśli to nie ono.
     * Akceptuje tylko IPv4/UDP (proto 17) na porcie 53, bez fragmentacji,
     * z dokładnie jednym pytaniem.
     * QNAME wyciągany ze ścieżki nieskompresowanej; skompresowane nazwy
     * traktujemy jako miss.
     */
    fun parseQuery(packet: ByteArray): Query? {
        /**
         * 28 is the minimal 20-byte IPv4 header plus the 8-byte UDP header.
         */
        if (packet.size < 28) return null
        val v = (packet[0].toInt() ushr 4) and 0xF
        val ipHeaderLen: Int
        val proto: Int
        if (v == 4) {
            ipHeaderLen = (packet[0].toInt() and 0xF) * 4
            proto = packet[9].toInt() and 0xFF
            if (ipHeaderLen < 20 || packet.size < ipHeaderLen + 8) return null
            // fragmentation (IPv4)
            val flagsFrag = u16(packet, 6)
            // Mask 0x3FFF covers the more-fragments flag and the fragment offset. Don't-fragment
            // (0x4000) is allowed, but any fragment is rejected.
            if ((flagsFrag and 0x3FFF) != 0) return null
        } else return null
        if (proto != 17) return null

        val dstPort = u16(packet, ipHeaderLen + 2)
        if (dstPort != 53) return null
        val srcPort = u16(packet, ipHeaderLen)
        val udpLen = u16(packet, ipHeaderLen + 4)
        if (udpLen < 8 || ipHeaderLen + udpLen > packet.size) return null
        val dnsStart = ipHeaderLen + 8
        /**
         * The payload is cut to the UDP length, so bytes past it in the packet are ignored.
         */
        val payload = packet.copyOfRange(dnsStart, dnsStart + udpLen - 8)
        if (payload.size < 12) return null
        val flags = u16(payload, 2)
        val isQuery = (flags and 0x8000) == 0
        if (!isQuery) return null
        val qdcount = u16(payload, 4)
        if (qdcount != 1) return null
        val name = readName(payload, 12) ?: return null
        // type/class po nazwie (reader nie zwraca offsetu, więc liczymy z payloadu):
        var off = 12
        /**
         * This walks the same labels again to find QTYPE. For "a.bc" the bytes 1,'a',2,'b','c',0
         * leave off at 12+6 = 18.
         */
        while (off < payload.size) {
            val len = payload[off].toInt() and 0xFF
            if (len == 0) { off++; break }
            if ((len and 0xC0) == 0xC0) return null
            off += 1 + len
        }
        if (off + 4 > payload.size) return null
        val type = u16(payload, off)
        val cls = u16(payload, off + 2)

        val srcIp = packet.copyOfRange(12, 16)
        val dstIp = packet.copyOfRange(16, 20)
        return Query(u16(payload, 0), name, type, cls, payload, srcIp, dstIp, srcPort, dstPort)
    }

    /**
     * Zbuduj pakiet IPv4/UDP w kierunku UPSTREAMU (device -> resolver:53).
     */
    fun forwardPacket(query: Query, dnsPayload: ByteArray): ByteArray =
        buildUdp(query.srcIp, query.dstIp, query.srcPort, query.dstPort, dnsPayload)

    /**
     * Zbuduj pakiet IPv4/UDP w kierunku DOWNSTREAMU (resolver:53 -> device).
     */
    fun responsePacket(query: Query, dnsPayload: ByteArray): ByteArray =
        buildUdp(query.dstIp, query.srcIp, query.dstPort, query.srcPort, dnsPayload)

    /**
     * Podmień payload DNS w GOTOWYM pakiecie: kopiuje macierzyste
     * src/dst ip + porty (bez zamiany kierunku), nowy payload.
     */
    fun replaceResponse(packet: ByteArray, payload: ByteArray): ByteArray {
        // Ports are located using this packet's own header length, while the rebuilt packet always
        // gets a 20-byte header.
        val ihl = (packet[0].toInt() and 0xF) * 4
        return buildUdp(packet.copyOfRange(12, 16), packet.copyOfRange(16, 20),
            u16(packet, ihl), u16(packet, ihl + 2), payload)
    }

    private fun buildUdp(
        srcIp: ByteArray, dstIp: ByteArray,
        srcPort: Int, dstPort: Int, dnsPayload: ByteArray,
    ): ByteArray {
        val udpLen = 8 + dnsPayload.size
        val ipHeaderLen = 20
        val total = ipHeaderLen + udpLen
        val pkt = ByteArray(total)
        // 0x45 is version 4 with a 20-byte header; TTL is 64 and protocol is 17. Identification
        // and flags stay zero.
        pkt[0] = 0x45
        put16(pkt, 2, total)
        pkt[8] = 64
        pkt[9] = 17
        srcIp.copyInto(pkt, 12)
        dstIp.copyInto(pkt, 16)
        // This runs after every header field is set. The UDP fields follow the 20-byte header and
        // don't enter this sum.
        ipChecksum(pkt, ihl = 20)
        val u = ipHeaderLen
        put16(pkt, u, srcPort)
        put16(pkt, u + 2, dstPort)
        put16(pkt, u + 4, udpLen)
        // UDP checksum: 0 (dozwolone w IPv4)
        dnsPayload.copyInto(pkt, u + 8)
        return pkt
    }

    /** SERVFAIL dla zapytania. Zachowuje qname/qtype/opcode. */
    fun servfail(query: Query): ByteArray {
        val p = query.payload.copyOf()
        // ustaw QR=1, RCODE=2 (SERVFAIL) w bajtach flag (offsety 2..3); zachowaj
        // oryginalne flagi z górnej połowy bajtu 3 i wyzeruj stary RCODE
        p[2] = (p[2].toInt() or 0x80).toByte()
        // The upper nibble of byte 3 keeps RA, Z, AD and CD, so flags 0x0100 become 0x8102.
        p[3] = ((p[3].toInt() and 0xF0) or 0x02).toByte()
        return responsePacket(query, p)
    }

    /** Podmień transaction-id w DNS payloadzie (zapytanie vs oryginalny id). */
    fun withId(payload: ByteArray, id: Int): ByteArray {
        if (payload.size < 2) return payload
        val c = payload.copyOf()
        // Only the low 16 bits of id are used. A payload shorter than 2 bytes is returned as the
        // same array.
        c[0] = ((id ushr 8) and 0xFF).toByte()
        c[1] = (id and 0xFF).toByte()
        return c
    }

    // --- DNS name reader (nieskompresowane labelki dla pierwszego pytania) ---
    private fun readName(payload: ByteArray, start: Int): String? {
        val sb = ArrayList<String>()
        var pos = start
        var guard = 0
        // The guard ends the walk after 64 labels and returns null.
        while (pos < payload.size && guard++ < 64) {
            val len = payload[pos].toInt() and 0xFF
            if (len == 0) return sb.joinToString(".")
            // Any length byte with either top bit set is rejected, not only 0xC0 pointers.
            if ((len and 0xC0) != 0) return null // skompresowane — poza zakresem
            pos += 1
            if (pos + len > payload.size) return null
            sb.add(String(payload, pos, len, Charsets.US_ASCII))
            pos += len
        }
        return null
    }

    // --- IP checksum ---
    private fun ipChecksum(pkt: ByteArray, ihl: Int) {
        pkt[10] = 0; pkt[11] = 0
        var sum = 0
        var i = 0
        while (i < ihl) { sum += u16(pkt, i); i += 2 }
        // Carries are folded back in (one's-complement sum), so 0x1FFFE becomes 0xFFFF.
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        put16(pkt, 10, sum.inv() and 0xFFFF)
    }

    private fun u16(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun put16(b: ByteArray, at: Int, v: Int) {
        b[at] = ((v ushr 8) and 0xFF).toByte()
        b[at + 1] = (v and 0xFF).toByte()
    }
}
