package com.ellerel.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.ElleRelApp
import com.ellerel.app.MainActivity
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.stubs.portal.PortalStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The real AppRoot as MainActivity shows it, with the app's cloud URL setting pointed at the portal
 * stand-in (stubs/portal) before the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    private val portal = PortalStub()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val base = portal.start()
            runBlocking { app().prefs.setCloudUrl(base) }
        }

        override fun after() = portal.stop()
    }).around(compose)

    private fun app(): ElleRelApp = ApplicationProvider.getApplicationContext()
    private fun t(key: String) = AppLanguage.En.t(key)
    private fun saved(): PrefsStore.Saved = runBlocking { app().prefs.snapshot() }

    private fun waitFor(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() }

    private fun node(matcher: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteraction {
        waitFor(matcher, unmerged)
        return compose.onAllNodes(matcher, unmerged)[0]
    }

    private fun switchBeside(label: String) = node(isToggleable() and hasAnySibling(hasText(label)))

    private fun tab(key: String) = node(isSelectable() and hasText(t(key))).performClick()

    private fun agreeToPrivacy() {
        node(hasTestTag("privacy_continue")).assertIsNotEnabled()
        node(isToggleable() and hasAnyAncestor(hasTestTag("privacy_agree"))).performClick()
        node(hasTestTag("privacy_continue")).performClick()
    }

    private fun logIn(user: String, pass: String) {
        agreeToPrivacy()
        node(hasTestTag("auth_user")).performTextInput(user)
        node(hasTestTag("auth_pass")).performTextInput(pass)
        node(hasTestTag("auth_submit")).performClick()
        waitFor(hasTestTag("notif_bell"))
    }

    /** J1, J2: Boot, then the portal's privacy text; Continue waits for the tick and leads to Auth. */
    @Test fun firstRunPrivacyThenAuth() {
        node(hasText("We keep your username, email and traffic totals. We keep no browsing logs."))
        agreeToPrivacy()
        waitFor(hasTestTag("auth_submit"))
        assertEquals("2026-01", saved().privacyVersion)
    }

    /** J12: Arabic from the privacy screen's language rows lays the screen out right-to-left. */
    @Test fun arabicIsRightToLeft() {
        node(hasText(AppLanguage.Ar.pickerLabel)).performClick()
        val heading = node(hasText(AppLanguage.Ar.t("privacy.welcome")))
        node(hasText("نحفظ اسم المستخدم والبريد وإجمالي الحركة. لا نحفظ سجلات التصفح."))
        val width = compose.onRoot().getBoundsInRoot().right
        assertTrue(heading.getBoundsInRoot().left > width / 2)
        assertEquals("ar", saved().uiLang)
    }

    /** J5, J11: login lands on Home; the bell counts the unread notices, the inbox marks one read. */
    @Test fun loginBellAndInbox() {
        logIn("demo", "demo-pass")
        node(hasTestTag("notif_badge") and hasText("2"), unmerged = true)
        node(hasTestTag("notif_bell")).performClick()
        node(hasText("Welcome")).performClick()
        node(hasTestTag("notif_close")).performClick()
        node(hasTestTag("notif_badge") and hasText("1"), unmerged = true)
    }

    /** J4, J6: sign-up goes to the email step; the code the portal issued opens the app. */
    @Test fun registerThenVerify() {
        agreeToPrivacy()
        node(hasTestTag("auth_mode_register")).performClick()
        node(hasTestTag("auth_user")).performTextInput("carol")
        node(hasTestTag("auth_email")).performTextInput("carol@portal.test")
        node(hasTestTag("auth_pass")).performTextInput("secret1")
        node(hasTestTag("auth_pass2")).performTextInput("secret1")
        node(hasTestTag("auth_submit")).performClick()
        node(hasTestTag("verify_code")).performTextInput(portal.lastCode("carol")!!)
        node(hasTestTag("verify_submit")).performClick()
        waitFor(hasTestTag("notif_bell"))
    }

    /** J13: the portal's nodes are listed; picking one selects it and is remembered. */
    @Test fun pickServer() {
        logIn("demo", "demo-pass")
        tab("nav.servers")
        node(hasText("Frankfurt 1")).performClick()
        compose.waitUntil(15_000) { saved().lastServerId == "cloud:lo-frankfurt" }
        node(hasText("✓") and hasAnySibling(hasText("Frankfurt 1")), unmerged = true)
    }

    /** J26: Settings switches write through to the stored preferences. */
    @Test fun settingsTogglesPersist() {
        logIn("demo", "demo-pass")
        tab("nav.settings")
        switchBeside(t("set.auto_connect")).performClick()
        switchBeside(t("set.drop_mcast")).performScrollTo().performClick()
        compose.waitUntil(15_000) { saved().autoConnect && !saved().filterMcast }
    }
}
