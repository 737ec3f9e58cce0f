package com.ellerel.app.model

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.ConnectConfigUi
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.decoy.DecoyController
import com.ellerel.app.data.SecretStore
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.split.CidrTable
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.split.SplitStore
import com.ellerel.app.vpn.ElleRelService
import com.ellerel.app.vpn.VpnBridge
import com.ellerel.stubs.portal.PortalStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.Config

/** AppModel and SessionModel, built as ElleRelApp builds them, against the portal stand-in in stubs/portal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppModelPortalTest {
    private var portal = PortalStub()
    private lateinit var base: String
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var app: Application
    private lateinit var prefs: PrefsStore
    private lateinit var secrets: SecretStore
    private lateinit var model: AppModel

    @Before fun setUp() = runBlocking {
        app = ApplicationProvider.getApplicationContext()
        SplitStore.init(app.filesDir)
        DnsRuntime.init(app.filesDir)
        FallbackDns.init(app.filesDir)
        prefs = PrefsStore(app)
        secrets = SecretStore(app)
        // The app reads the portal base from its cloud URL setting; privacy counts as accepted.
        base = portal.start()
        prefs.setCloudUrl(base)
        prefs.setPrivacyVersion("1")
        prefs.clearSession(keepUsername = false)
        model = AppModel(app, prefs, secrets, scope)
        model.awaitBootstrap()
        assertEquals(AppScreen.Auth, model.state.value.screen)
    }

    @After fun tearDown() {
        scope.cancel()
        portal.stop()
        if (ElleRelService.wantConnected) {
            Robolectric.buildService(ElleRelService::class.java, Intent(app, ElleRelService::class.java)
                .setAction(ElleRelService.ACTION_DISCONNECT)).create().startCommand(0, 99).destroy()
        }
        AuthHold.resetForTest()
        VpnBridge.resetForTest()
    }

    private fun <T> StateFlow<T>.await(what: (T) -> Boolean): T =
        runBlocking { withTimeoutOrNull(30_000) { first(what) } } ?: throw AssertionError("timed out at $value")

    /** Reads the store afresh until [what] holds: a collection begun while a write runs can miss that write in DataStore. */
    private suspend fun awaitSaved(what: (PrefsStore.Saved) -> Boolean) =
        withTimeout(30_000) { while (!what(prefs.flow.first())) delay(50) }

    /** A fresh stand-in on the same port: the portal is back, and it has forgotten every token it issued. */
    private fun restartPortal() {
        portal.stop()
        portal = PortalStub()
        portal.start(base.substringAfterLast(':').toInt())
    }

    /** The session model as ElleRelApp builds it over [model]. */
    private fun session(hooks: AutoReselectHooks? = null) = SessionModel(app, model, prefs, scope, hooks)

    private fun signIn(user: String = "demo", pass: String = "demo-pass") {
        model.updateAuth(user = user, pass = pass, isRegister = false)
        model.loginOrRegister()
    }

    /** J5 log in: a wrong password stays on Auth with an error; the right one lands in the app with the account. */
    @Test fun login() {
        signIn(pass = "wrong-pass")
        val failed = model.state.await { !it.authBusy && it.errorText != null }
        assertEquals(AppScreen.Auth, failed.screen)
        assertFalse(failed.isLoggedIn)

        signIn()
        val st = model.state.await { it.screen == AppScreen.App && it.quotaKnown }
        assertTrue(st.isLoggedIn)
        assertEquals("demo", st.username)
        assertEquals(107374182400L, st.trafficQuotaBytes)
        assertTrue(secrets.token().isNotEmpty())
    }

    /** J4 register, J6 verify: the account waits on EmailVerify until the mailed code is entered. */
    @Test fun registerThenVerify() {
        model.updateAuth(user = "bob", email = "bob@portal.test", pass = "secret1", pass2 = "secret1", isRegister = true)
        model.loginOrRegister()
        val pending = model.state.await { it.screen == AppScreen.EmailVerify }
        assertEquals("bob@portal.test", pending.pendingVerifyEmail)

        model.updateAuth(verifyCode = "000000")
        model.submitEmailVerification()
        model.state.await { !it.verifyBusy && it.errorText != null }
        assertEquals(AppScreen.EmailVerify, model.state.value.screen)

        model.updateAuth(verifyCode = portal.lastCode("bob"))
        model.submitEmailVerification()
        val st = model.state.await { it.screen == AppScreen.App }
        assertFalse(st.needsEmailVerification)
        assertTrue(st.isLoggedIn)
    }

    /** J9 log out: back to Auth without a token; the remembered user name stays and fills the login field. */
    @Test fun logout() {
        signIn()
        model.state.await { it.screen == AppScreen.App }
        model.logout()
        val st = model.state.await { it.screen == AppScreen.Auth }
        assertFalse(st.isLoggedIn)
        assertEquals("demo", st.username)
        assertEquals("demo", st.authUser)
        assertEquals("", secrets.token())
        assertEquals("demo", runBlocking { prefs.snapshot().username })
    }

    /** J13 servers: the list comes from the portal after login; a picked server is saved and used for the next connect. */
    @Test fun nodesRefreshAndSelect() = runBlocking {
        signIn()
        model.state.await { it.screen == AppScreen.App && it.nodes.isNotEmpty() && !it.nodesBusy }
        model.refreshNodes()
        assertEquals(listOf("lo-tokyo", "lo-frankfurt"), model.state.value.nodes.map { it.id })

        model.selectServer("cloud:lo-frankfurt")
        assertEquals("cloud:lo-frankfurt", model.state.value.selectedServerId)
        assertEquals("lo-frankfurt", model.resolvedNodeForConnect()?.id)
        awaitSaved { it.lastServerId == "cloud:lo-frankfurt" }
        Unit
    }

    /** J23 split region: a picked country fetches its profile and IP table and shows their counts. */
    @Test fun splitCountryFetchesTables() {
        model.setSplitCountry("RU")
        val st = model.state.await { it.splitCountryResolved == "RU" && !it.splitBusy && SplitStore.loadIpText("RU") != null }
        assertFalse(st.regionPickerRequired)
        assertEquals("user", st.splitGeoSource)
        assertEquals(CidrTable.aggregate(SplitStore.loadIpText("RU")!!).cidrs.size, st.splitCidrCount)
        assertEquals(2, st.splitDnsCount)
        assertEquals("RU", SplitRuntime.country)
    }

    /** J11 notifications: the badge counts unread notices while in the foreground; mark all read clears it. */
    @Test fun notificationsUnreadAndMarkAll() {
        signIn()
        model.state.await { it.screen == AppScreen.App }
        model.setNotificationsForeground(true)
        val center = model.notifications
        assertEquals(2, center.state.await { it.unreadCount > 0 }.unreadCount)

        center.openInbox()
        assertEquals(2, center.state.await { it.items.isNotEmpty() && !it.loading }.items.size)
        center.markAllRead()
        val st = center.state.await { !it.markingAll && it.unreadCount == 0 }
        assertTrue(st.items.all { it.read })
    }

    /** J8 change password: a wrong old password is refused; the new one is saved and logs in afterwards. */
    @Test fun changePassword() {
        signIn()
        model.state.await { it.screen == AppScreen.App }
        val ok = model.state.value.language.t("acc.pw_ok")
        model.changePassword("wrong-pass", "new-pass1", "new-pass1")
        val refused = model.state.await { !it.passwordBusy && it.passwordMessage != null }
        assertNotEquals(ok, refused.passwordMessage)

        model.changePassword("demo-pass", "new-pass1", "new-pass1")
        model.state.await { !it.passwordBusy && it.passwordMessage == ok }
        assertEquals("new-pass1", secrets.password())
        model.logout()
        model.state.await { it.screen == AppScreen.Auth }
        signIn(pass = "new-pass1")
        assertTrue(model.state.await { it.screen == AppScreen.App }.isLoggedIn)
    }

    /** J7 account refresh: when the portal no longer knows the token, its 401 brings one silent re-login and the account loads. */
    @Test fun refreshAccountReloginOn401() = runBlocking {
        signIn()
        model.state.await { it.screen == AppScreen.App && it.quotaKnown }
        val stale = secrets.token()
        restartPortal()
        model.refreshAccount()
        val st = model.state.value
        assertEquals("", st.accountError)
        assertTrue(st.isLoggedIn)
        assertEquals(107374182400L, st.trafficQuotaBytes)
        assertTrue(secrets.token().isNotEmpty())
        assertNotEquals(stale, secrets.token())
    }

    /** J3 legal documents: Terms and Privacy load the portal's text; a failed load shows the error and retry recovers. */
    @Test fun legalDocsAndRetry() {
        model.openLegal(LegalKind.Terms)
        val terms = model.state.await { it.screen == AppScreen.Legal && !it.termsLoading && it.termsBody.isNotEmpty() }
        assertFalse(terms.termsError)
        assertEquals(LegalKind.Terms, terms.legalKind)

        portal.stop()
        model.openLegal(LegalKind.Privacy)
        val failed = model.state.await { it.privacyError }
        assertEquals("", failed.privacyBody)
        assertNotNull(failed.privacyUrl)

        restartPortal()
        model.retryLegal()
        val st = model.state.await { !it.privacyLoading && !it.privacyError && it.privacyBody.isNotEmpty() }
        assertTrue(st.privacyBody, st.privacyBody.contains("no browsing logs"))
        model.closeLegal()
        assertEquals(AppScreen.Auth, model.state.value.screen)
    }

    /** J25 decoy toggle: the flag is saved and DecoyController pushes it to the native core. */
    @Test fun decoyToggleReachesCore() = runBlocking {
        ShadowLog.clear()
        model.setDecoyTraffic(true)
        assertTrue(DecoyController.userEnabled())
        awaitSaved { it.decoyTraffic }
        val push = ShadowLog.getLogsForTag("Decoy").map { it.msg }.last { it.startsWith("push user") }
        assertTrue(push, push.contains("conditions=0") && push.contains("platform=0"))
        Unit
    }

    /** J14/J15: a refused VPN consent ends "Connecting…", and the next tap on the circle connects. */
    @Test fun refusedConsentEndsConnecting() = runBlocking {
        signIn()
        model.state.await { it.screen == AppScreen.App && it.nodes.isNotEmpty() }
        val session = session().apply { onAppear() }
        val lang = model.state.value.language
        // The consent dialog comes back refused, which MainActivity reports to the bridge.
        session.requestVpnPermission = { VpnBridge.setError(StatusCopy.encode("err.need_vpn")) }
        ShadowVpnService.setPrepareResult(Intent())
        session.connect(lang)
        session.state.await { !it.userConnecting && it.status.phase != "connecting" }

        ShadowVpnService.setPrepareResult(null)
        session.connect(lang)
        assertEquals(ElleRelService.ACTION_CONNECT, shadowOf(app).nextStartedService?.action)
    }

    /** J17: Reconnect lifts an auth hold and its stored copy, so the next process start does not hold again. */
    @Test fun reconnectClearsStoredHold() = runBlocking {
        signIn()
        model.state.await { it.screen == AppScreen.App }
        // The hold as the service arms and stores it on a terminal auth status.
        AuthHold.armIfTerminal(SessionStatus.fromJson("""{"phase":"error","end_code":"auth_fatal","auth_fatal_reason":"expired"}"""))
        prefs.setAuthTerminalHold("auth_fatal")
        prefs.setAuthFatalReason("expired", null, 0)
        session().reconnect(model.state.value.language)
        awaitSaved { it.authFatalReason.isEmpty() }

        AuthHold.resetForTest()
        session().maybeAutoConnect()
        assertFalse("the stored hold came back at start", AuthHold.blocksAutomatic())
    }

    /** J17: a hold stored for the previous user is dropped when another user logs in. */
    @Test fun anotherUsersLoginDropsTheStoredHold() = runBlocking {
        prefs.saveAccount("amy", 7, true, true)
        prefs.setAuthFatalReason("expired", null, 0)
        signIn()
        awaitSaved { it.username == "demo" }
        assertEquals("", prefs.snapshot().authFatalReason)
    }

    /** J19: in Auto mode, a session the core ends and cannot dial again has the app probe the nodes to reselect. */
    @Test fun autoModeFailingStatusTriggersReselect() = runBlocking {
        // The device is online, so the core's dials fail at once on the tun, not after the uplink wait.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val probed = CompletableDeferred<Unit>()
        val session = session(AutoReselectHooks(probe = { probed.complete(Unit) }, stop = {}, connect = {})).apply { onAppear() }
        session.startVpnService(ConnectConfigUi(username = "u", password = "p", host = "127.0.0.1", pin = "pin", deviceId = "dev").toJson())
        Robolectric.buildService(ElleRelService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Without the VPN consent the device gives no tun: the first dial fails without an end code; a network change
        // then ends the session.
        session.state.await { it.status.phase == "error" }
        assertEquals(0, NativeCore.requestHardEnd())
        withTimeout(30_000) { probed.await() }
    }
}
