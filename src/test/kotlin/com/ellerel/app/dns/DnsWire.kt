package com.ellerel.app.dns

/** Test helper: [payload] in an IPv4/UDP packet from 10.0.0.2:99 to the DNS port of 10.0.0.1, or back when not [toDns]. */
fun udp(payload: ByteArray, toDns: Boolean): ByteArray {
    val p = ByteArray(28) + payload
    p[0] = 0x45; p[9] = 17; p[12] = 10; p[15] = 2; p[16] = 10; p[19] = 1
    p[if (toDns) 22 else 20] = 0; p[if (toDns) 23 else 21] = 53
    p[if (toDns) 21 else 23] = 99
    p[24] = ((8 + payload.size) shr 8).toByte(); p[25] = (8 + payload.size).toByte()
    return p
}

/** Test helper: an A response to LocalDnsQuery.queryA(name, id) with the given IPv4 answers. */
fun aResponse(name: String, id: Int, ttl: Int, vararg ips: String): ByteArray {
    val q = LocalDnsQuery.queryA(name, id)
    q[2] = 0x81.toByte(); q[3] = 0x80.toByte(); q[7] = ips.size.toByte()
    val rr = ips.flatMap { ip ->
        listOf(0xc0, 12, 0, 1, 0, 1, ttl ushr 24, ttl ushr 16, ttl ushr 8, ttl, 0, 4).map { (it and 0xff).toByte() } +
            ip.split('.').map { it.toInt().toByte() }
    }
    return q + rr.toByteArray()
}
