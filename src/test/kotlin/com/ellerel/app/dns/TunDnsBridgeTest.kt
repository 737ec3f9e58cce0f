/*
 * Builds TunDnsBridge from lambdas over test fields, so each test can change the plan result and
 * tunnel state and capture fed packets. udp() puts a 28-byte IPv4/UDP header before the DNS
 * message.
 */
package com.ellerel.app.dns

import android.app.Application
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J20: DNS from the tun follows the plan: SERVFAIL, drop, tunnel; must-VPN names skip the plan; offline answers from the cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TunDnsBridgeTest {
    /**
     * Collects each packet handed to the tunnel, and the lambda reports it accepted.
     */
    private val fed = mutableListOf<ByteArray>()
    private var tunnelUp = true
    /**
     * Returned by plan for every query, and each test sets it as needed.
     */
    private var planned = 8
    private val bridge = TunDnsBridge(
        feedTunnel = { fed += it; true }, writeTun = {}, splitOn = { true }, plan = { planned },
        tunnelAvailable = { tunnelUp }, mustVpn = { it.endsWith("must.example") },
        foreignPriority = { false }, offlineCache = OfflineDnsCache(), ipv4Only = { false },
    )

    /**
     * Byte 31 is 28 header bytes plus DNS header offset 3. Its low four bits are the rcode, and 2
     * means SERVFAIL. The cast fails unless an Answer came back.
     */
    private fun rcode(u: TunDnsBridge.Uplink) = (u as TunDnsBridge.Uplink.Answer).packet[31].toInt() and 0x0f

    @Test fun planDecidesEachQuery() {
        // With plan -1, an ordinary name is answered with SERVFAIL at once.
        planned = -1
        assertEquals(2, rcode(bridge.handleUplink(udp(LocalDnsQuery.queryA("a.example", 1), true))))
        // Names matching mustVpn skip the plan and reach the tunnel as the same array.
        val must = udp(LocalDnsQuery.queryA("x.must.example", 2), true)
        assertSame(TunDnsBridge.Uplink.Consumed, bridge.handleUplink(must))
        assertSame(must, fed.single())
        // With plan 2, the query is consumed without being fed, so fed still holds one packet.
        planned = 2
        assertSame(TunDnsBridge.Uplink.Consumed, bridge.handleUplink(udp(LocalDnsQuery.queryA("b.example", 3), true)))
        assertEquals(1, fed.size)
    }

    @Test fun localQueryTheTunnelRefusesGetsServfail() {
        val written = LinkedBlockingQueue<ByteArray>()
        // feedTunnel returns false and there are no fallback resolvers, so the query has nowhere
        // to go.
        val refusing = TunDnsBridge(
            feedTunnel = { false }, writeTun = { written += it }, splitOn = { true }, plan = { 3 },
            tunnelAvailable = { true }, mustVpn = { false }, foreignPriority = { false },
            offlineCache = OfflineDnsCache(), ipv4Only = { false }, fallbackResolvers = { emptyList() },
        )
        // The SERVFAIL is not returned directly; it arrives later through writeTun, hence the
        // 5-second poll.
        assertSame(TunDnsBridge.Uplink.Consumed, refusing.handleUplink(udp(LocalDnsQuery.queryA("e.example", 7), true)))
        assertEquals(2, written.poll(5, TimeUnit.SECONDS)!![31].toInt() and 0x0f)
    }

    @Test fun tunnelDownServesCachedAnswerElseServfail() {
        // A downlink answer passes through the bridge into its offline cache.
        bridge.onDownlink(udp(aResponse("c.example", 4, 300, "203.0.113.9"), false))
        tunnelUp = false
        // With the tunnel down, a query with a new id is served from the cache.
        val answer = bridge.handleUplink(udp(LocalDnsQuery.queryA("c.example", 5), true)) as TunDnsBridge.Uplink.Answer
        assertEquals(0, answer.packet[31].toInt() and 0x0f)
        assertTrue(answer.packet.takeLast(4).map { it.toInt() and 0xff } == listOf(203, 0, 113, 9))
        // An uncached name gets SERVFAIL, and nothing is fed while the tunnel is down.
        assertEquals(2, rcode(bridge.handleUplink(udp(LocalDnsQuery.queryA("d.example", 6), true))))
        assertTrue(fed.isEmpty())
    }
}
