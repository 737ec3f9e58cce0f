package com.ellerel.app.mifi

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.ElleRelApp
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.dns.LocalDnsQuery
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.share.RootShell
import com.ellerel.app.share.VpnShareController
import com.ellerel.stubs.host.DeviceRunner
import com.ellerel.stubs.portal.PortalStub
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock

/**
 * Router mode from the app's start: the su stand-in (stubs/bin/su) answers as the M3A's root shell, so
 * ElleRelApp.onCreate finds root and starts router management; the host poses as the router device and the
 * cloud URL points at the portal stand-in. All traffic stays on 127.0.0.1. The router's servers live as long
 * as the JVM, so each test puts back what it changes.
 */
@RunWith(DeviceRunner::class)
class RouterModeTest {
    private val portal = PortalStub()
    private val app: ElleRelApp get() = ApplicationProvider.getApplicationContext()

    @Before fun routerDevice() {
        // Written before the main looper first runs, so the app's boot already reads the stand-in's URL.
        val base = portal.start()
        runBlocking { withTimeout(15_000) { app.prefs.setCloudUrl(base) } }
        ShadowBuild.setModel("M3A")
        ShadowBuild.setDevice("k6877v1_64_mifi_m3")
        // No uplink networks, so upstream selection never probes the internet.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        waitUntil { runCatching { call("GET", "/api/v1/health").first == 200 }.getOrDefault(false) }
    }

    @After fun settle() {
        // Main-thread work finishes first: Robolectric drops queued main messages after a test, and a
        // DataStore write waiting on one would block the shared store for every later test.
        idleFor(1_000)
        // The system runs the keepalive service the start asked for, so no request is left pending.
        Robolectric.buildService(DawnKeepaliveService::class.java).create().destroy()
        portal.stop()
    }

    /** J29: the router start serves the management API on 127.0.0.1:18080. */
    @Test fun bringUpServesHealth() {
        val (code, body) = call("GET", "/api/v1/health")
        assertEquals(200, code)
        assertEquals("dawnmifi", JSONObject(body).getString("service"))
        assertEquals(18080, JSONObject(body).getInt("port"))
    }

    /** J30: the management password (default "admin") guards the API, and 10 wrong ones lock the client out. */
    @Test fun passwordAuthAndLockout() {
        try {
            val status = call("GET", "/api/v1/status")
            assertEquals(200, status.first)
            assertEquals("M3A", JSONObject(status.second).getString("model"))
            repeat(10) { assertEquals(401, call("GET", "/api/v1/status", password = "wrong-pass").first) }
            assertEquals(429, call("GET", "/api/v1/status").first)
        } finally {
            DawnMiFiAuth.resetForTests()
        }
    }

    /** J30: once a service token is configured, only requests carrying it pass. */
    @Test fun tokenAuth() {
        try {
            prefs { setMifiToken("router-token") }
            waitUntil { call("GET", "/api/v1/health").first == 401 }
            assertEquals(401, call("GET", "/api/v1/health", headers = mapOf("x-dawnmifi-token" to "other")).first)
            assertEquals(200, call("GET", "/api/v1/health", headers = mapOf("x-dawnmifi-token" to "router-token")).first)
        } finally {
            prefs { setMifiToken("") }
            waitUntil { call("GET", "/api/v1/health").first == 200 }
        }
    }

    /** J30: settings written through the API read back; a field of the wrong type is refused. */
    @Test fun settingsRoundTrip() {
        val before = JSONObject(call("GET", "/api/v1/settings").second)
        try {
            val set = """{"auto_reconnect":false,"scan_interval_s":300,"wifi_loss_grace_s":20,"vpn_server_blackhole":true}"""
            assertEquals(200, call("POST", "/api/v1/settings", set).first)
            val after = JSONObject(call("GET", "/api/v1/settings").second)
            assertFalse(after.getBoolean("auto_reconnect"))
            assertEquals(300, after.getInt("scan_interval_s"))
            assertEquals(20, after.getInt("wifi_loss_grace_s"))
            assertTrue(after.getBoolean("vpn_server_blackhole"))
            assertEquals(400, call("POST", "/api/v1/settings", """{"scan_interval_s":"soon"}""").first)
        } finally {
            val keys = listOf("auto_reconnect", "scan_interval_s", "wifi_loss_grace_s", "vpn_server_blackhole")
            call("POST", "/api/v1/settings", JSONObject().apply { keys.forEach { put(it, before.get(it)) } }.toString())
        }
    }

    /** J30: Wi-Fi scan and connect go through the router's root shell and its station state. */
    @Test fun wifiScanAndConnect() {
        val nets = JSONObject(call("GET", "/api/v1/wifi/scan").second).getJSONArray("networks")
        assertEquals(2, nets.length())
        val hotel = nets.getJSONObject(0)
        assertEquals("Hotel Net", hotel.getString("ssid"))
        assertEquals("aa:bb:cc:dd:ee:01", hotel.getString("bssid"))
        assertEquals(-48, hotel.getInt("rssi"))
        assertEquals("wpa2", hotel.getString("security"))
        assertEquals("open", nets.getJSONObject(1).getString("security"))
        val noPassword = call("POST", "/api/v1/wifi/connect", """{"ssid":"Hotel Net","security":"wpa2"}""")
        assertEquals("invalid wifi password", JSONObject(noPassword.second).getString("error"))
        assertEquals(202, call("POST", "/api/v1/wifi/connect", """{"ssid":"Hotel Net","password":"hotel-pass"}""").first)
        val status = JSONObject(call("GET", "/api/v1/wifi/status").second)
        assertTrue(status.getBoolean("connected"))
        assertEquals("Hotel Net", status.getString("ssid"))
    }

    /** J30: a hotspot config is checked before it reaches the device; a valid one is applied and kept. */
    @Test fun hotspotConfigValidation() {
        val short = call("POST", "/api/v1/hotspot/config", """{"ssid":"Router AP","password":"short"}""")
        assertEquals(400, short.first)
        assertEquals("password must be 8-63 chars (WPA2)", JSONObject(short.second).getString("error"))
        val band = call("POST", "/api/v1/hotspot/config", """{"ssid":"Router AP","password":"router-pass","band":"7"}""")
        assertEquals("band must be 2|5|any", JSONObject(band.second).getString("error"))
        assertEquals(200, call("POST", "/api/v1/hotspot/config", """{"ssid":"Router AP","password":"router-pass","band":"5g"}""").first)
        val hotspot = JSONObject(call("GET", "/api/v1/hotspot").second)
        assertEquals("Router AP", hotspot.getString("ssid"))
        assertEquals("5", hotspot.getString("band"))
    }

    /** J31: while the router has no account, a LAN client's connectivity check is sent to the login page. */
    @Test fun captivePortalRedirectsClientWithoutAccount() {
        val check = onMain {
            (URL("http://127.0.0.1:18081/generate_204").openConnection() as HttpURLConnection).run {
                instanceFollowRedirects = false
                responseCode to getHeaderField("Location")
            }
        }
        assertEquals(302, check.first)
        assertTrue(check.second, check.second.matches(Regex("http://[0-9.]+:18080/account/login")))
        val page = call("GET", "/account/login", password = null)
        assertEquals(200, page.first)
        assertTrue(page.second.contains("/api/v1/account/login"))
    }

    /** J33: the router DNS server answers LAN clients on :18054; the IPv4-only router gives AAAA an empty answer. */
    @Test fun dnsQueryAnswered() {
        val query = LocalDnsQuery.queryA("router.test", 0x1234).also { it[it.size - 3] = 28 }
        val answer = DatagramSocket().use { socket ->
            socket.soTimeout = 5_000
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName("127.0.0.1"), RouterDnsServer.PORT))
            DatagramPacket(ByteArray(512), 512).also(socket::receive).let { it.data.copyOf(it.length) }
        }
        assertEquals(0x12, answer[0].toInt())
        assertEquals(0x34, answer[1].toInt())
        assertTrue(answer[2].toInt() and 0x80 != 0)
        assertEquals(0, answer[3].toInt() and 0x0f)
        assertEquals(0, answer[7].toInt())
    }

    /** J29: after boot, the receiver brings the keepalive service up when boot autostart is on, not when off. */
    @Test fun bootReceiverStartsKeepaliveWhenAutostartIsOn() {
        val shadowApp = shadowOf(app)
        try {
            prefs { setAutoStart(true) }
            idleFor(500)
            Robolectric.buildService(DawnKeepaliveService::class.java).create().destroy()
            shadowApp.clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            waitUntil { shadowApp.peekNextStartedService() != null }
            assertEquals(DawnKeepaliveService::class.java.name, shadowApp.nextStartedService.component?.className)

            Robolectric.buildService(DawnKeepaliveService::class.java).create().destroy()
            prefs { setAutoStart(false) }
            idleFor(500)
            shadowApp.clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            idleFor(2_000)
            assertNull(shadowApp.peekNextStartedService())
        } finally {
            prefs { setAutoStart(true) }
            idleFor(500)
        }
    }

    /**
     * J27: on the rooted router, sharing is on by default; with the VPN's tun up the status line waits for a
     * hotspot interface (this host's /sys/class/net has none), after the stale rules were cleared through su.
     */
    @Test fun shareVpnToHotspotStatusLine() {
        waitUntil { VpnShareController.status.value.lastMessage == StatusCopy.encode("share.wait_both") }
        assertTrue(VpnShareController.status.value.rooted)
        try {
            VpnShareController.onTunChanged(true)
            waitUntil { VpnShareController.status.value.lastMessage == StatusCopy.encode("share.wait_hotspot") }
            assertEquals("tun0", VpnShareController.status.value.tunIface)
            assertTrue(File(device, "calls.log").readText().contains("iptables"))
        } finally {
            VpnShareController.onTunChanged(false)
        }
    }

    /**
     * J28: the transmit power script sets the vendor level on the router's root shell and the level reads
     * back. MiFiPower.supported() looks for the OEM tool in this host's /system/bin, which has none, so the
     * script runs here as applyWifiPower runs it once that check passes.
     */
    @Test fun wifiTransmitPower() {
        val tool = File(device, "root/system/bin/ktecmdexec").apply { parentFile!!.mkdirs(); writeText(""); setExecutable(true) }
        try {
            val out = RootShell.exec(MiFiPowerPlan.wifiPowerScript(MiFiPowerPlan.WifiPower.SAVING), 60_000).output
            assertTrue(out, out.contains("ellerel-wifipa: applied"))
            assertEquals(MiFiPowerPlan.WifiPower.SAVING, MiFiPower.read())
        } finally {
            RootShell.exec(MiFiPowerPlan.wifiPowerScript(MiFiPowerPlan.WifiPower.DEFAULT), 60_000)
            tool.delete()
        }
    }

    /** J32: a saved Wi-Fi in range is joined again by the router's auto-join once its scan is due. */
    @Test fun savedWifiAutoJoin() {
        assertEquals(200, call("POST", "/api/v1/wifi/saved", """{"ssid":"Cafe","security":"open"}""").first)
        try {
            assertEquals(200, call("POST", "/api/v1/wifi/disconnect").first)
            assertFalse(JSONObject(call("GET", "/api/v1/wifi/status").second).getBoolean("connected"))
            // The scan timer runs on the device clock.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
            waitUntil { JSONObject(call("GET", "/api/v1/wifi/status").second).optString("ssid") == "Cafe" }
        } finally {
            call("POST", "/api/v1/wifi/saved/forget", """{"ssid":"Cafe"}""")
        }
    }

    /** Runs [block] off the main thread while the main looper keeps running, as on a device. */
    private fun <T> onMain(block: () -> T): T {
        val task = FutureTask(block)
        Thread(task).start()
        while (!task.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return task.get()
    }

    private fun idleFor(ms: Long) = onMain { Thread.sleep(ms) }

    /** DataStore edits started on the main thread finish there, so prefs are written off it. */
    private fun prefs(edit: suspend PrefsStore.() -> Unit) = onMain { runBlocking { withTimeout(15_000) { app.prefs.edit() } } }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idleFor(100)
        }
    }

    private fun call(
        method: String,
        path: String,
        body: String? = null,
        password: String? = "admin",
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> = onMain {
        val c = URL("http://127.0.0.1:${DawnMiFi.PORT}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 2_000
        c.readTimeout = 30_000
        password?.let { c.setRequestProperty(ManagementPassword.HEADER, it) }
        headers.forEach(c::setRequestProperty)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty())
    }

    companion object {
        /** The su stand-in's router mode: its state folder (see stubs/bin/su). */
        private val device = File("target/su-router")

        @BeforeClass @JvmStatic fun rootedRouter() {
            // The router's fixed ports must be free here, or another process's server would answer.
            listOf(DawnMiFi.PORT, DawnMiFi.CAPTIVE_PORT, RouterDnsServer.PORT).forEach { ServerSocket(it).close() }
            device.deleteRecursively()
            File(device, "root").mkdirs()
            File(device, "wifi").writeText(
                "scan|aa:bb:cc:dd:ee:02|5180|-70|[ESS]|Cafe\n" +
                    "scan|aa:bb:cc:dd:ee:01|2437|-48|[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]|Hotel Net\n",
            )
        }

        /** Back to an unrooted phone for the tests that follow in this JVM. */
        @AfterClass @JvmStatic fun unrooted() {
            device.deleteRecursively()
            RootShell.probe(force = true)
        }
    }
}
