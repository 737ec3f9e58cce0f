/*
 * Runs DnsHealth against Robolectric's NotificationManager in background and foreground. It checks
 * when an alert sets the banner key and when it also posts a notification.
 */
package com.ellerel.app.dns

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J21: a failed DNS self-test raises the Home banner once per network, dismiss hides it, a fix clears it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DnsHealthTest {
    @Test fun bannerAndBackgroundNotification() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(ctx.getString(R.string.vpn_notification_channel), "vpn", NotificationManager.IMPORTANCE_LOW))
        // In background, an alert both sets the banner and posts one notification.
        DnsHealth.setForeground(false)
        DnsHealth.alert(ctx, "local", "100")
        assertEquals("dns.alert.local", DnsHealth.banner.value)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // After dismissal, a repeat alert for the same kind and network "100" leaves the banner
        // null.
        DnsHealth.dismissBanner()
        DnsHealth.alert(ctx, "local", "100")
        assertNull(DnsHealth.banner.value)
        // Clearing "local" also removes its notification.
        DnsHealth.clear(ctx, "local")
        assertEquals(0, shadowOf(nm).allNotifications.size)
        // In foreground, the alert sets only the banner, so no notification is posted.
        DnsHealth.setForeground(true)
        DnsHealth.alert(ctx, "tunnel", "100")
        assertEquals("dns.alert.tunnel", DnsHealth.banner.value)
        assertEquals(0, shadowOf(nm).allNotifications.size)
        // Clearing "tunnel" empties the banner.
        DnsHealth.clear(ctx, "tunnel")
        assertNull(DnsHealth.banner.value)
    }
}
