package com.ellerel.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.ElleRelApp
import com.ellerel.stubs.host.DeviceRunner
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app's process as the system starts it for its VPN, with no activity (DeviceRunner runs its services). */
@RunWith(DeviceRunner::class)
class ProcessStartTest {
    private val app: ElleRelApp get() = ApplicationProvider.getApplicationContext()

    /**
     * J16: in a process started with no activity, the system's always-on start resumes the saved session, and the
     * app's one status loop carries it to the notification.
     */
    @Test fun alwaysOnStartWithoutActivityShowsConnected() {
        consentedAndOnline(app)
        runBlocking { app.prefs.setSessionIntent(true, loopbackConfig) }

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
