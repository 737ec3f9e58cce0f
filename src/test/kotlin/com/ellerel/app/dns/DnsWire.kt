package com.ellerel.app.dns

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
