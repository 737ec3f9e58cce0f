package com.ellerel.app.mifi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J32: the rules under upstream failover, Wi-Fi loss grace, auto-join scans and idle shutdown. */
class UpstreamRulesTest {

    /** Server traffic moves to cellular after three Wi-Fi misses over 45 s, holds 3 min, and returns after three hits. */
    @Test fun serverFailoverToCellularAndBack() {
        val policy = DualUpstreamPolicy()
        fun tick(now: Long, wifiServer: Boolean) =
            policy.useCell(now, "wifi|srv", true, true, wifiServer, true, eligible = true, active = wifiServer)
        assertFalse(tick(0, false))
        assertFalse(tick(20_000, false))
        assertFalse(tick(44_000, false))
        assertTrue(tick(45_000, false))
        // Held on cellular for 180 s even when Wi-Fi reaches the server again through a live tunnel.
        repeat(3) { assertTrue(tick(60_000L + it, true)) }
        assertFalse(tick(225_000, true))
    }

    /** Losing the selected Wi-Fi holds it for the grace, then expires; Wi-Fi back resets the timer. */
    @Test fun wifiLossGraceHoldsThenExpires() {
        val grace = WifiLossGrace(12_000)
        assertEquals(WifiLossGrace.State.HOLDING, grace.observe(1_000, wifiPresent = false, selectedWifi = true))
        assertEquals(WifiLossGrace.State.HOLDING, grace.observe(12_999, false, true))
        assertEquals(WifiLossGrace.State.EXPIRED, grace.observe(13_000, false, true))
        assertFalse(grace.active)
        assertEquals(WifiLossGrace.State.NONE, grace.observe(14_000, true, true))
        assertEquals(WifiLossGrace.State.NONE, grace.observe(15_000, false, selectedWifi = false))
    }

    /** Auto-join scans: a 30 s cooldown, arrival before motion before timer, and 5 min timers while Wi-Fi is healthy. */
    @Test fun scanReasons() {
        assertNull(UpstreamPolicy.scanReason(29_999, 0, 60_000, false, stopped = true, entered = true))
        assertEquals("region_enter", UpstreamPolicy.scanReason(30_000, 0, 60_000, false, true, true))
        assertEquals("motion_stopped", UpstreamPolicy.scanReason(30_000, 0, 60_000, false, true, false))
        assertEquals("timer", UpstreamPolicy.scanReason(60_000, 0, 60_000, false, false, false))
        assertNull(UpstreamPolicy.scanReason(299_999, 0, 60_000, true, false, false))
    }

    /** Idle power: the hotspot sleeps only on battery, after the AP went down, 9 min without clients and no recent change. */
    @Test fun idleShutdown() {
        assertTrue(MiFiPowerPlan.isIdleShutdown(true, apWasUp = true, apUpNow = false, msSinceLastClient = 540_000, msSinceUserChange = 90_000))
        assertFalse(MiFiPowerPlan.isIdleShutdown(null, true, false, 540_000, 90_000))
        assertFalse(MiFiPowerPlan.isIdleShutdown(true, true, false, 539_999, 90_000))
        assertFalse(MiFiPowerPlan.isIdleShutdown(true, true, false, 540_000, 89_999))
        assertFalse(MiFiPowerPlan.isIdleShutdown(true, false, false, 540_000, 90_000))
    }
}
