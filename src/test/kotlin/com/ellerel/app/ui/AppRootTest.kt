package com.ellerel.app.ui

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.ElleRelApp
import com.ellerel.app.MainActivity
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.dataStore
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.tv.TvDevices
import com.ellerel.stubs.host.DeviceRunner
import com.ellerel.stubs.portal.PortalStub
import android.os.Looper
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The real AppRoot as MainActivity shows it, with the app's cloud URL setting pointed at the portal
 * stand-in (stubs/portal) before the activity starts.
 *
 * The app writes its preferences from the main thread's scope, and DataStore runs such an update
 * on the caller's dispatcher, so the tests read and write preferences off the main thread while
 * turning the main looper.
 */
@RunWith(DeviceRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppRootTest {
    private val portal = PortalStub()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val base = portal.start()
            offMain {
                // The DataStore outlives one test's application; each test starts as a first run.
                app().dataStore.edit { it.clear() }
                app().prefs.setCloudUrl(base)
            }
        }

        override fun after() {
            portal.stop()
            // Work still in flight writes while the main looper turns; then no language or session
            // is left behind for the next test in this JVM.
            offMain {
                delay(1_000)
                app().dataStore.edit { it.clear() }
            }
        }
    }).around(compose)

    private fun app(): ElleRelApp = ApplicationProvider.getApplicationContext()
    private fun t(key: String) = AppLanguage.En.t(key)

    private fun until(what: () -> Boolean) = compose.waitUntil(15_000, what)

    /**
     * Runs [block] on another thread, turning the main looper (where the app's own updates run)
     * until it returns. Robolectric drops queued main messages after a test, and a DataStore update
     * waiting on one would block the shared store for every later test.
     */
    private fun <T> offMain(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        val deadline = System.currentTimeMillis() + 30_000
        while (!result.isDone) {
            check(System.currentTimeMillis() < deadline) { "timed out off the main thread" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.get()
    }

    /** Waits until the stored preferences satisfy [check]. */
    private fun saved(check: (PrefsStore.Saved) -> Boolean) {
        var last: PrefsStore.Saved? = null
        try {
            until { check(offMain { app().prefs.snapshot() }.also { last = it }) }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("stored preferences: $last", e)
        }
    }

    private fun node(matcher: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteraction {
        try {
            until { compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("no ${matcher.description} on\n${compose.onRoot().printToString()}", e)
        }
        return compose.onAllNodes(matcher, unmerged)[0]
    }

    /** The switch on the same row as [label] (ToggleRow: a label, then its switch). */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        val row = node(hasText(label)).performScrollTo().fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        return switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }]
    }

    private fun tab(key: String) = node(isSelectable() and hasText(t(key))).performClick()

    /** First start: the region picker and (not on a TV) the tunnel-mode prompt come before the privacy screen. */
    private fun pastFirstPrompts() {
        node(hasTestTag("region_RU")).performScrollTo().performClick()
        if (!TvDevices.isTelevisionDevice(app())) node(hasText(t("tunnel_mode.full"))).performClick()
    }

    private fun agreeToPrivacy() {
        node(hasTestTag("privacy_continue")).assertIsNotEnabled()
        node(isToggleable() and hasAnyAncestor(hasTestTag("privacy_agree"))).performClick()
        node(hasTestTag("privacy_continue")).performClick()
    }

    private fun logIn(user: String, pass: String, rememberPassword: Boolean = true) {
        pastFirstPrompts()
        agreeToPrivacy()
        if (!rememberPassword) switchBeside(t("auth.remember_pass")).performClick()
        node(hasTestTag("auth_user")).performTextInput(user)
        node(hasTestTag("auth_pass")).performTextInput(pass)
        node(hasTestTag("auth_submit")).performScrollTo().performClick()
        node(hasTestTag("notif_bell"))
    }

    /**
     * J1, J2, J23, J24: first start asks for the region and the tunnel mode, then shows the portal's
     * privacy text; Continue waits for the tick and leads to Auth.
     */
    @Test fun firstRunPrivacyThenAuth() {
        pastFirstPrompts()
        node(hasText("We keep your username, email and traffic totals. We keep no browsing logs."))
        agreeToPrivacy()
        node(hasTestTag("auth_submit"))
        saved { it.privacyVersion == "2026-01" && it.splitCountry == "RU" }
    }

    /** J12: Arabic from the privacy screen's language rows lays the screen out right-to-left. */
    @Test fun arabicIsRightToLeft() {
        pastFirstPrompts()
        node(hasText(AppLanguage.Ar.pickerLabel)).performClick()
        val heading = node(hasText(AppLanguage.Ar.t("privacy.welcome")))
        node(hasText("نحفظ اسم المستخدم والبريد وإجمالي الحركة. لا نحفظ سجلات التصفح."))
        val width = compose.onRoot().getBoundsInRoot().right
        assertTrue(heading.getBoundsInRoot().left > width / 2)
        saved { it.uiLang == "ar" }
    }

    /**
     * J5, J11: login lands on Home, where the bell counts the portal's two unread notices; the inbox
     * lists them, and reading one leaves one unread on the bell.
     */
    @Test fun loginBellAndInbox() {
        logIn("demo", "demo-pass")
        node(hasText("2") and hasAnyAncestor(hasTestTag("notif_badge")), unmerged = true)
        node(hasTestTag("notif_bell")).performClick()
        node(hasText("Verify your email"))
        node(hasText("Welcome")).performClick()
        node(hasTestTag("notif_close")).performClick()
        node(hasText("1") and hasAnyAncestor(hasTestTag("notif_badge")), unmerged = true)
    }

    /** J4, J6: sign-up goes to the email step; the code the portal issued opens the app. */
    @Test fun registerThenVerify() {
        pastFirstPrompts()
        agreeToPrivacy()
        node(hasTestTag("auth_mode_register")).performClick()
        node(hasTestTag("auth_user")).performTextInput("carol")
        node(hasTestTag("auth_email")).performTextInput("carol@portal.test")
        node(hasTestTag("auth_pass")).performTextInput("secret1")
        node(hasTestTag("auth_pass2")).performTextInput("secret1")
        node(hasTestTag("auth_submit")).performScrollTo().performClick()
        node(hasTestTag("verify_code")).performTextInput(portal.lastCode("carol")!!)
        node(hasTestTag("verify_submit")).performClick()
        node(hasTestTag("notif_bell"))
    }

    /**
     * J10: with no password remembered, the Account tab's delete takes the account and its password and ends on Auth.
     * At the Robolectric default width: wider windows never settle with a text field in a dialog (robolectric#8460).
     */
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun deleteAccountFromAccountTab() {
        logIn("demo", "demo-pass", rememberPassword = false)
        tab("nav.account")
        node(hasText(t("acc.del_btn"))).performScrollTo().performClick()
        node(hasText(t("acc.del_user"))).performTextInput("demo")
        node(hasText(t("acc.del_pass"))).performTextInput("demo-pass")
        node(hasText(t("acc.del_confirm"))).performScrollTo().performClick()
        node(hasTestTag("auth_submit"))
        saved { it.username.isEmpty() }
    }

    /**
     * J34 TV: the rail leaves the tab body its width, and with no browser on the TV the privacy
     * page's link from Settings shows as a QR code.
     */
    @Config(qualifiers = "w960dp-h540dp-television")
    @Test fun tvRailBodyAndPrivacyQr() {
        logIn("demo", "demo-pass")
        val rail = node(isSelectable() and hasText(t("nav.home"))).getBoundsInRoot()
        val bell = node(hasTestTag("notif_bell")).getBoundsInRoot()
        assertTrue("rail $rail, bell $bell", bell.left >= rail.right && bell.right > bell.left)
        tab("nav.settings")
        node(hasText(t("auth.privacy"))).performScrollTo().performClick()
        node(hasText(t("legal.open_browser"))).performClick()
        node(hasContentDescription("privacy", substring = true))
    }

    /** J13: the portal's nodes are listed; picking one selects it and is remembered. */
    @Test fun pickServer() {
        logIn("demo", "demo-pass")
        tab("nav.servers")
        node(hasText("Germany")).performClick()
        node(hasText("✓") and hasAnySibling(hasText("Germany")), unmerged = true)
        saved { it.lastServerId == "cloud:lo-frankfurt" }
    }

    /** J26: Settings switches write through to the stored preferences. */
    @Test fun settingsTogglesPersist() {
        logIn("demo", "demo-pass")
        tab("nav.settings")
        switchBeside(t("set.auto_connect")).performClick()
        switchBeside(t("set.drop_mcast")).performClick()
        saved { it.autoConnect && !it.filterMcast }
    }
}
