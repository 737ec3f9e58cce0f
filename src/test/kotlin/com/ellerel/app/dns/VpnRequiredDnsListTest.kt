package com.ellerel.app.dns

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J14 (DNS side): app start loads the must-VPN names from the packed asset; others may go local. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnRequiredDnsListTest {
    @Test fun assetLoads() {
        VpnRequiredDnsList.init(ApplicationProvider.getApplicationContext())
        assertTrue(VpnRequiredDnsList.matches("a.vpn-required.example"))
        assertFalse(VpnRequiredDnsList.matches("local.example"))
    }
}
