package com.ellerel.app.core

import com.ellerel.app.cloud.CloudNode
import org.junit.Assert.assertEquals
import org.junit.Test

/** J19: auto-reselect prefers a reachable UDP node over a faster TLS one and stays on healthy UDP. */
class NodeSelectTest {
    private val udp = CloudNode("udp", host = "udp.example", online = true)
    private val tls = CloudNode("tls", host = "tls.example", online = true, vpnProtocol = "tls")

    @Test fun reachableUdpWinsOverTls() {
        val q = mapOf(
            "udp" to NodeProbeQuality("udp", 6, 6, 250),
            "tls" to NodeProbeQuality("tls", 6, 6, 20),
        )
        assertEquals(udp, NodeSelect.pickBest(listOf(tls, udp), q))
        assertEquals("prefer_udp_over_tls", AutoReselect.probeSkipReason(udp, q["udp"], tls, q["tls"]))
        assertEquals(tls, NodeSelect.pickBest(listOf(tls, udp), q + ("udp" to NodeProbeQuality("udp", 6, 4, 20))))
    }
}
