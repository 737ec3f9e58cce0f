package com.ellerel.app.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.ElleRelApp
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.ConnectConfigUi
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.dns.LocalDnsQuery
import com.ellerel.app.dns.aResponse
import com.ellerel.app.dns.udp
import com.ellerel.stubs.host.DeviceTun
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** A connect config for the loopback node of the native core stand-in. */
internal val loopbackConfig =
    ConnectConfigUi(username = "u", password = "p", host = "127.0.0.1", pin = "pin", deviceId = "dev").toJson()

/**
 * The user has granted the VPN consent, and the device has a non-VPN network with internet, which
 * waitUplinkReadyFromNative waits for.
 */
internal fun consentedAndOnline(app: Context) {
    ShadowVpnService.setPrepareResult(null)
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * The VPN service as the app starts it (CONNECT / DISCONNECT intents, the system's always-on start)
 * against the native core stand-in, over the device's tun stand-in (stubs/host: VpnService.Builder
 * gives a real packet socket; DeviceTun keeps its far end).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ElleRelServiceTest {
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs by lazy { PrefsStore(app) }
    private val config = loopbackConfig

    private fun intent(action: String?) = Intent(app, ElleRelService::class.java).setAction(action)

    /** As SessionModel.startVpnService sends it. */
    private fun connect() = intent(ElleRelService.ACTION_CONNECT)
        .putExtra("config_json", config).putExtra("user_connect", true).putExtra("void_vpn", false)

    private fun core() = SessionStatus.fromJson(NativeCore.statusJson())

    private fun <T> await(what: String, read: () -> T, done: (T) -> Boolean): T {
        val until = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = read()
            if (done(v)) return v
            check(System.currentTimeMillis() < until) { "timed out: $what (last $v)" }
            Thread.sleep(20)
        }
    }

    /** The core's session after its dial: active, or error. */
    private fun settled() = await("core settles", ::core) { it.phase == "active" || it.phase == "error" }

    private fun noticeText(): String? = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .let { shadowOf(it).allNotifications.lastOrNull() }
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Before fun consentedAndOnline() = consentedAndOnline(app)

    @After fun stop() {
        Robolectric.buildService(ElleRelService::class.java, intent(ElleRelService.ACTION_DISCONNECT))
            .create().startCommand(0, 99).destroy()
        AuthHold.resetForTest()
        VpnBridge.resetForTest()
    }

    /** J14: CONNECT starts the core in the foreground; it opens the tun the core asks for, and the session shows connected. */
    @Test fun connectStartsCoreAndShowsItsOutcome() {
        val svc = Robolectric.buildService(ElleRelService::class.java, connect()).create().startCommand(0, 1).get()
        assertTrue(ElleRelService.isRunning())
        assertTrue(ElleRelService.wantConnected)
        assertEquals("ellerel_vpn", shadowOf(svc).lastForegroundNotification.channelId)
        assertEquals("Connecting…", noticeText())
        val st = settled()
        assertEquals("127.0.0.1", st.serverHost)
        assertEquals("active", st.phase)
        val tun = DeviceTun.last
        assertTrue(tun.isOpen)
        assertEquals(listOf("10.7.0.2/24"), tun.addresses)
        assertEquals(listOf("10.7.0.1"), tun.dnsServers)
        ElleRelService.noteObservedStatus(st)
        assertEquals("Connected", noticeText())
        assertTrue(await("session intent saved", { runBlocking { prefs.flow.first() } }) { it.wantConnected }
            .lastConfigJson.contains("127.0.0.1"))
    }

    /**
     * J20: a DNS query from the tun goes through TunDnsBridge: a tunnel answer is cached on its way to the tun, and
     * with the core asleep the same name is answered from that cache back into the tun.
     */
    @Test fun tunDnsAnsweredFromOfflineCacheWhileCoreSleeps() {
        Robolectric.buildService(ElleRelService::class.java, connect()).create().startCommand(0, 1)
        assertEquals("active", settled().phase)
        val tun = DeviceTun.last
        val tunnelAnswer = udp(aResponse("c.example", 4, 300, "203.0.113.9"), false)
        ElleRelService.getInstance()!!.onDownlinkFromNative(tunnelAnswer)
        assertArrayEquals(tunnelAnswer, tun.read(2000))

        NativeCore.notifySleep()
        await("asleep", ::core) { it.phase == "connecting" }
        tun.write(udp(LocalDnsQuery.queryA("c.example", 5), true))
        val answer = tun.read(2000)!!
        assertEquals(0, answer[31].toInt() and 0x0f)
        assertEquals(listOf(203, 0, 113, 9), answer.takeLast(4).map { it.toInt() and 0xff })
        NativeCore.notifyWake()
    }

    /** J15: DISCONNECT stops the core and the service and clears the saved session intent. */
    @Test fun disconnectStopsAndClearsIntent() {
        val controller = Robolectric.buildService(ElleRelService::class.java, connect()).create().startCommand(0, 1)
        await("saved intent", { runBlocking { prefs.flow.first().wantConnected } }) { it }
        controller.withIntent(intent(ElleRelService.ACTION_DISCONNECT)).startCommand(0, 2)
        assertFalse(ElleRelService.isRunning())
        assertFalse(ElleRelService.wantConnected)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals("idle", core().phase)
        await("intent cleared", { runBlocking { prefs.flow.first().wantConnected } }) { !it }
    }

    /** J16: a system (always-on) start restores the saved config, unless a stored auth hold blocks it. */
    @Test fun alwaysOnRestoresSavedConfig() {
        runBlocking { prefs.setSessionIntent(true, config) }
        Robolectric.buildService(ElleRelService::class.java, intent(VpnService.SERVICE_INTERFACE)).create().startCommand(0, 1)
        await("restored", { ElleRelService.wantConnected }) { it }
        assertEquals(config, ElleRelService.lastConfigJson)
        assertEquals("127.0.0.1", settled().serverHost)
        stop()
        await("intent cleared", { runBlocking { prefs.flow.first().wantConnected } }) { !it }

        runBlocking { prefs.setSessionIntent(true, config); prefs.setAuthTerminalHold("auth_fatal") }
        val held = Robolectric.buildService(ElleRelService::class.java, null).create().startCommand(0, 1)
        await("restore refused", { shadowOf(held.get()).isStoppedBySelf }) { it }
        assertFalse(ElleRelService.wantConnected)
        assertEquals("idle", core().phase)
        assertTrue(AuthHold.blocksAutomatic())
    }

    /** J18: while the service runs, Doze idle puts the core to sleep and the idle exit wakes it. */
    @Test fun dozeSleepsAndWakesCore() {
        Robolectric.buildService(ElleRelService::class.java, connect()).create().startCommand(0, 1)
        settled()
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(pm).setIsDeviceIdleMode(true)
        app.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        assertEquals("sleep", await("asleep", ::core) { it.endCode.isNotEmpty() }.endCode)
        shadowOf(pm).setIsDeviceIdleMode(false)
        app.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        await("awake", ::core) { it.endCode.isEmpty() }
    }

    /** J17: a terminal auth status seen by the service arms the hold and persists it for the next start. */
    @Test @Config(application = ElleRelApp::class)
    fun terminalAuthStatusArmsAndPersistsHold() {
        ElleRelService.noteObservedStatus(
            SessionStatus.fromJson("""{"phase":"error","end_code":"auth_fatal","auth_fatal_reason":"expired"}"""),
        )
        assertTrue(AuthHold.blocksAutomatic())
        val saved = await("hold persisted", { runBlocking { prefs.flow.first() } }) { it.authTerminalEnd.isNotEmpty() }
        assertEquals("auth_fatal", saved.authTerminalEnd)
        assertEquals("expired", await("reason persisted", { runBlocking { prefs.flow.first() } }) { it.authFatalReason.isNotEmpty() }.authFatalReason)
    }
}
