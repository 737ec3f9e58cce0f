/*
 * Turns one raw DNS query into a reply that sends A/IN lookups to the gateway's IPv4 address and
 * answers other types with no records; malformed input yields null.
 */
package com.ellerel.app.mifi

import java.net.InetAddress

/** Minimal UDP DNS responder — every A query returns the MiFi gateway (captive portal). */
object CaptiveDns {

    fun answer(query: ByteArray, gateway: InetAddress): ByteArray? {
        // 17 bytes means 12 of header, one root-name byte and 4 of type and class.
        if (query.size < 17 || gateway.address.size != 4) return null
        // QR bit must be clear (a query, not a response)
        if ((query[2].toInt() and 0x80) != 0) return null
        if (query[4].toInt() != 0 || query[5].toInt() != 1) return null

        var i = 12
        while (i < query.size && query[i].toInt() != 0) {
            val len = query[i].toInt() and 0xff
            if (len > 63 || i + len + 1 >= query.size) return null
            i += len + 1
        }
        if (i + 5 > query.size) return null
        // Example: the name 1,'a',0 at offset 12 stops i at 14, so the question ends at 19.
        val qend = i + 5

        val isA =
            query[i + 1].toInt() == 0 && query[i + 2].toInt() == 1 &&
                query[i + 3].toInt() == 0 && query[i + 4].toInt() == 1

        val resp = query.copyOf(qend + if (isA) 16 else 0)
        // 0x81 sets QR and RD; the next byte, 0x80, sets RA with RCODE 0.
        resp[2] = 0x81.toByte()
        resp[3] = 0x80.toByte()
        resp[6] = 0
        resp[7] = if (isA) 1 else 0
        resp[8] = 0
        resp[9] = 0
        resp[10] = 0
        resp[11] = 0

        if (isA) {
            // A pointer to the name at offset 12, then type A, class IN, TTL 0 and data length 4.
            val rr = byteArrayOf(
                0xc0.toByte(), 0x0c,
                0, 1, 0, 1,
                0, 0, 0, 0,
                0, 4,
            )
            rr.copyInto(resp, qend)
            gateway.address.copyInto(resp, qend + rr.size)
        }
        return resp
    }
}
