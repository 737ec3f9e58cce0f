package com.ellerel.app.dns

import com.ellerel.app.core.NativeCore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sends a DNS query to a resolver through the tunnel itself: a minimal
 * IPv4/UDP DNS query is injected on the uplink and the correlated response is
 * picked up on the downlink by [consume].
 */
class TunnelDnsProbe(
    private val feed: (ByteArray) -> Boolean,
    private val random: SecureRandom = SecureRandom(),
) {
    private val pending = ConcurrentHashMap<Int, Wait>()

    /** Blocks for at most [timeoutMs]; true only for a valid reply. */
    fun query(vip: String, server: String, name: String = NAME, timeoutMs: Long = TIMEOUT_MS): Boolean {
        val vipBytes = ipv4(vip) ?: return false
        val serverBytes = ipv4(server) ?: return false
        val id = random.nextInt(1 shl 16)
        val wait = Wait(id)
        // Pick an unused local port; the entry is removed right after the wait ends.
        val port = (0 until 50).firstNotNullOfOrNull {
            val candidate = random.nextInt(PORT_MAX - PORT_MIN + 1) + PORT_MIN
            candidate.takeIf { pending.putIfAbsent(it, wait) == null }
        } ?: return false
        return try {
            val dns = LocalDnsQuery.queryA(name, id)
            val packet = Ipv4Dns.forwardPacket(
                Ipv4Dns.Query(id, name, 1, 1, dns, vipBytes, serverBytes, port, 53),
                dns,
            )
            if (!feed(packet)) return false
            wait.latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            // Only a valid answer to our query id counts.
            LocalDnsSelection.validAnswer(id, wait.reply)
        } finally {
            pending.remove(port)
        }
    }

    /**
     * Downlink filter: claims DNS replies addressed to a port the probe is
     * waiting on.
     */
    fun consume(packet: ByteArray): Boolean {
        if (pending.isEmpty() || packet.size < 28) return false
        val version = packet[0].toInt() ushr 4
        val protocol = packet[9].toInt()
        if (version != 4 || protocol != 17) return false
        val headerLength = (packet[0].toInt() and 0x0F) * 4
        if (headerLength + 8 > packet.size) return false
        val sourcePort =
            ((packet[headerLength].toInt() and 0xFF) shl 8) or (packet[headerLength + 1].toInt() and 0xFF)
        val destinationPort =
            ((packet[headerLength + 2].toInt() and 0xFF) shl 8) or (packet[headerLength + 3].toInt() and 0xFF)
        if (sourcePort != 53 || destinationPort !in PORT_MIN..PORT_MAX) return false
        val wait = pending[destinationPort] ?: return false
        val dns = DnsAnswerIps.udpResponsePayload(packet) ?: return true
        // Replies to our port with another id are claimed but ignored.
        val replyId = ((dns[0].toInt() and 0xFF) shl 8) or (dns[1].toInt() and 0xFF)
        if (replyId == wait.id) {
            wait.reply = dns
            wait.latch.countDown()
        }
        return true
    }

    private class Wait(val id: Int) {
        @Volatile var reply: ByteArray? = null
        val latch = CountDownLatch(1)
    }

    companion object {
        const val NAME = ""
        const val TIMEOUT_MS = 3000L

        /** Local source port range used for probe queries. */
        const val PORT_MIN = 61_000
        const val PORT_MAX = 64_999

        /** Process-wide probe feeding the native uplink. */
        @Volatile
        var shared: TunnelDnsProbe = TunnelDnsProbe(feed = NativeCore::feedUplink)

        /** The IPv4 string's four octets, or null if it isn't one. */
        fun ipv4(value: String): ByteArray? {
            val parts = value.trim().split(".")
            if (parts.size != 4) return null
            val bytes = parts.map { part ->
                val number = part.toIntOrNull() ?: return null
                if (number !in 0..255) return null
                number.toByte()
            }
            return bytes.toByteArray()
        }
    }
}
