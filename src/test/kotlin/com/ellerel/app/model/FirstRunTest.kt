/*
 * Runs a single first-use check. It starts a PortalStub, points the stored cloud URL at it, builds
 * AppModel over stores that hold no privacy version, and drives the tunnel-mode prompt through the
 * model's state. The scope and portal are released in a finally block, so a failing assertion
 * still stops them.
 */
package com.ellerel.app.model

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.split.SplitStore
import com.ellerel.stubs.portal.PortalStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A fresh install (no prior use in the store; its own JVM): AppModel as ElleRelApp builds it, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirstRunTest {
    /** J24 first-use tunnel-mode prompt: a fresh install asks; answering "full" clears it, switches the mode and is remembered. */
    @Test fun tunnelModePromptAnswered() = runBlocking {
        val app: Application = ApplicationProvider.getApplicationContext()
        // The same order as AppModelPortalTest.setUp: the split, DNS and fallback-DNS stores
        // first, then PrefsStore, then AppModel.
        SplitStore.init(app.filesDir); DnsRuntime.init(app.filesDir); FallbackDns.init(app.filesDir)
        val prefs = PrefsStore(app)
        val portal = PortalStub()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            prefs.setCloudUrl(portal.start())
            val model = AppModel(app, prefs, SecretStore(app), scope)
            model.awaitBootstrap()
            // No privacy version is stored, so bootstrap stops on Privacy rather than on Auth.
            assertEquals(AppScreen.Privacy, model.state.value.screen)
            assertTrue(model.state.value.tunnelModePromptRequired)

            // split = false is the full-tunnel answer, so routeSplit must read false afterwards.
            model.answerTunnelModePrompt(split = false)
            assertFalse(model.state.value.tunnelModePromptRequired)
            assertFalse(model.state.value.routeSplit)
            // The write lands after the state change, so the store is polled every 20 ms, for up
            // to 15 s, until it holds the pair false to true.
            withTimeout(15_000) { while (prefs.tunnelModeRecord() != (false to true)) delay(20) }
        } finally {
            scope.cancel()
            portal.stop()
        }
    }
}
