package com.ellerel.app.core

import android.app.Application
import com.ellerel.app.cloud.CloudNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The native core as the app reaches it through NativeCore (the library is the stand-in built from stubs/native). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeCoreTest {
    private fun status() = SessionStatus.fromJson(NativeCore.statusJson())

    /** J14: the core library loads; the status falls back to the "native missing" stub otherwise. */
    @Test fun libraryLoads() {
        assertTrue(NativeCore.loadErrorMessage(), NativeCore.ensureLoaded())
        assertTrue(NativeCore.version(), NativeCore.version().contains("stand-in"))
        assertNotEquals("home.native_missing", status().message)
    }

    /** J14/J15: start -> connecting -> (no VPN service here, so no uplink) error; a second start is "already running"; stop -> idle. */
    @Test fun startStatusStop() {
        val cfg = ConnectConfigUi(username = "u", password = "p", host = "127.0.0.1", pin = "pin", deviceId = "dev",
            splitMode = true).toJson()
        assertEquals(0, NativeCore.start(cfg))
        try {
            var st = status()
            assertTrue(st.phase, st.isBusy || st.phase == "error")
            val until = System.currentTimeMillis() + 5000
            while (st.phase == "connecting" && System.currentTimeMillis() < until) { Thread.sleep(20); st = status() }
            assertEquals("error", st.phase)
            assertEquals("127.0.0.1", st.serverHost)
            assertTrue(st.splitMode)
            val rc = NativeCore.start(cfg)
            assertTrue("rc=$rc", NativeCore.isAlreadyRunning(rc, NativeCore.lastError()))
            assertEquals(0, NativeCore.probeLiveness())
        } finally {
            assertEquals(0, NativeCore.stop())
        }
        assertEquals("idle", status().phase)
        assertEquals(-1, NativeCore.start("""{"server":{"host":""}}"""))
    }

    /** J19: the core takes the candidates NodeCandidates builds and counts them; a broken list is refused. */
    @Test fun nodeCandidatesCounted() {
        val nodes = listOf(
            CloudNode(id = "a", host = "127.0.0.1", pin = "p1"),
            CloudNode(id = "b", host = "127.0.0.2", pin = "p2"),
            CloudNode(id = "c", host = "127.0.0.3", pin = ""),
        )
        assertEquals(2, NativeCore.setNodeCandidates(NodeCandidates.json(true, nodes, "b")))
        assertEquals(1, NativeCore.setNodeCandidates(NodeCandidates.json(false, nodes, null, fixedNode = nodes[0])))
        assertTrue(NativeCore.setNodeCandidates("{\"nodes\":[") < 0)
    }

    /** J23: the IP table DnsRuntime hands over is new, then unchanged, and a broken one is invalid. */
    @Test fun ipRangesStatus() {
        val table = """{"country":"CN","version":7,"v4":["1.0.1.0/24","1.0.2.0/23"],"v6":[]}""".toByteArray()
        val st = IntArray(1)
        val first = NativeCore.ipRangesFromJson(table, st)
        assertNotEquals(0L, first)
        assertEquals(NativeCore.IP_RANGES_NEW, st[0])
        val again = NativeCore.ipRangesFromJson(table, st)
        assertEquals(NativeCore.IP_RANGES_UNCHANGED, st[0])
        assertEquals(0L, NativeCore.ipRangesFromJson("""{"v4":["1.0.1.0/33"]}""".toByteArray(), st))
        assertEquals(NativeCore.IP_RANGES_INVALID, st[0])
        NativeCore.ipRangesFree(first)
        NativeCore.ipRangesFree(again)
    }
}
