package com.ellerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellerel.stubs.host.DeviceRunner
import com.ellerel.stubs.portal.PortalStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowVpnService

/**
 * Starts the app under Robolectric as a device would (README "Starting the app"; Maven profile `start`, not one of
 * the tests): the portal stand-in on a free loopback port behind the cloud URL setting, then MainActivity from the
 * manifest. `start.mode=phone` writes the settled screen to target/start/screen.png and prints its texts;
 * `start.mode=router` poses as the M3A router with the su stand-in in router mode and keeps running for
 * `start.seconds`, serving the management API on 127.0.0.1:18080 and DNS on 127.0.0.1:18054.
 */
@RunWith(DeviceRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val app: ElleRelApp get() = ApplicationProvider.getApplicationContext()
    private val portal = PortalStub()
    private val compose = createEmptyComposeRule()

    /** The cloud URL is written before the compose rule first turns the main looper, where the app's boot reads it. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val base = portal.start()
            println("portal stand-in: $base")
            runBlocking { withTimeout(15_000) { app.prefs.setCloudUrl(base) } }
        }

        override fun after() = portal.stop()
    }).around(compose)

    @Test fun start() {
        if (router) {
            ShadowBuild.setModel("M3A")
            ShadowBuild.setDevice("k6877v1_64_mifi_m3")
            // The router was set up with the app's VPN consent (the system's one-time dialog on the device).
            ShadowVpnService.setPrepareResult(null)
            // The host has no uplink networks to hand the router.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            runFor(5_000)
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val png = File("target/start/screen.png").apply { parentFile.mkdirs() }
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: ${png.absolutePath}")
            }
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("text: $it") }
            if (router) {
                println("router running for ${seconds}s: http://127.0.0.1:18080 (header x-dawnmifi-password: admin), DNS 127.0.0.1:18054")
                runFor(seconds * 1_000L)
            }
        }
    }

    /** Keeps the main looper running for [ms] of wall time, as on a device. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        runWhile { System.currentTimeMillis() < end }
    }

    private fun runWhile(busy: () -> Boolean) {
        while (busy()) {
            // The clock moves too, so the frames the screen asks for are drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    companion object {
        private val router = System.getProperty("start.mode") == "router"
        private val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 120

        /** The su stand-in's router-mode folder (stubs/bin/su): present only while the router runs. */
        private val device = File("target/su-router")

        @BeforeClass @JvmStatic fun rootStandIn() {
            device.deleteRecursively()
            if (router) File(device, "root").mkdirs()
        }

        @AfterClass @JvmStatic fun unrooted() {
            device.deleteRecursively()
        }
    }
}
