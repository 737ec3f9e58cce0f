package com.ellerel.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.ElleRelApp
import com.ellerel.app.core.ConnectConfigUi
import com.ellerel.stubs.host.DeviceRunner
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** The app's process as the system starts it for its VPN, with no activity (DeviceRunner runs the services it starts). */
@RunWith(DeviceRunner::class)
class ProcessStartTest {
    private val app: ElleRelApp get() = ApplicationProvider.getApplicationContext()

    /**
     * J16: in a process started with no activity, the system's always-on start resumes the saved session, and the
     * app's one status loop carries it to the notification.
     */
    @Test fun alwaysOnStartWithoutActivityShowsConnected() {
        ShadowVpnService.setPrepareResult(null)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val config = ConnectConfigUi(username = "u", password = "p", host = "127.0.0.1", pin = "pin", deviceId = "dev").toJson()
        runBlocking { app.prefs.setSessionIntent(true, config) }

        app.startForegroundService(Intent(app, ElleRelService::class.java).setAction(VpnService.SERVICE_INTERFACE))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val until = System.currentTimeMillis() + 10_000
        var notice: String? = null
        while (notice != "Connected") {
            check(System.currentTimeMillis() < until) { "notification stays $notice" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The service's foreground notice (ElleRelService.NOTICE_ID).
            notice = notices.getNotification(17889)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            Thread.sleep(20)
        }
    }
}
