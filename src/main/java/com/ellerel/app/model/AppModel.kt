/*
 * Holds the phone app's whole UI state in one StateFlow and moves it through boot, privacy
 * consent, login or registration, email verification and the main app screen. bootstrap reads
 * saved preferences, applies language, split routing and the cached node catalog, then
 * routeAfterPrivacy either enters on the local session or shows the auth screen. After sign-in,
 * refreshCloudAssets refreshes the account, node catalog, client-hello data and split tables, then
 * starts a repeating refresh loop. Split-table work runs under splitRefresh's lock and checks an
 * epoch that setRouteSplit bumps, so results from a superseded toggle are dropped before they
 * reach SplitRuntime, DnsRuntime or NativeCore. Logout and account deletion replace the state with
 * a fresh AppUiState that keeps only local preferences.
 */
package com.ellerel.app.model

import android.app.Application
import android.os.SystemClock
import android.util.Log
import com.ellerel.app.cloud.AuthResult
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.CloudUser
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.cloud.LegalPortal
import com.ellerel.app.cloud.NodeCatalog
import com.ellerel.app.cloud.NotificationLanguageWatch
import com.ellerel.app.cloud.PortalConfig
import com.ellerel.app.cloud.PrivacyDoc
import com.ellerel.app.core.CertPinRecovery
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.NodeHealthProbe
import com.ellerel.app.core.NodeProbeQuality
import com.ellerel.app.core.NodeSelect
import com.ellerel.app.core.TunnelMode
import com.ellerel.app.data.DefaultServers
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.decoy.DecoyController
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.dns.ForeignPriorityList
import com.ellerel.app.dns.LocalDnsSelection
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.NodeTitles
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.mifi.RouterNodeRefreshGate
import com.ellerel.app.share.RouterNodeRouting
import com.ellerel.app.split.CachedSplitProfile
import com.ellerel.app.split.DomainClassProfile
import com.ellerel.app.split.ProfileFetchKind
import com.ellerel.app.split.RegionDetect
import com.ellerel.app.split.RegionDetectAndroid
import com.ellerel.app.split.ServerProbeTargets
import com.ellerel.app.split.SplitCountries
import com.ellerel.app.split.SplitDownloadResult
import com.ellerel.app.split.SplitDownloader
import com.ellerel.app.split.SplitGate
import com.ellerel.app.split.SplitRefreshPlan
import com.ellerel.app.split.SplitRefreshSession
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.split.SplitStatusParts
import com.ellerel.app.split.SplitStore
import com.ellerel.app.tv.TvDevices
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * ViewModel of the phone app. Boot state machine:
 *   Boot → Privacy (until a privacy version is accepted) → onward routing
 */
class AppModel(private val app: Application, private val prefs: PrefsStore, private val secrets: SecretStore, private val scope: CoroutineScope) {

    /**
     * Single source of UI state. Writers use update or compareAndSet retry loops, so concurrent
     * coroutines do not overwrite each other's fields. Readers outside the class use the read-only
     * state view.
     */
    internal val _state: MutableStateFlow<AppUiState> = MutableStateFlow(AppUiState())

    /** Latest probe quality result by node id. */
    private var qualities: Map<String, NodeProbeQuality> = emptyMap()

    /**
     * Last split status applied by applySplitDownload. relocalizeSplit formats it again when the
     * language changes. It stays null until a download has been applied, and then relocalization
     * returns null.
     */
    private var splitStatus: SplitStatusParts? = null

    /**
     * Called by setRouteSplit. When split is turned on, it fires only after the table refresh
     * finishes and no newer toggle has happened. When split is turned off, it fires at once.
     */
    private var onSplitToggled: (() -> Unit)? = null

    /** Fired when [SplitRuntime.country] changes. */
    private var onSplitCountryChanged: (() -> Unit)? = null

    /**
     * Serializes split-table work behind a lock and keeps an epoch counter. setRouteSplit bumps
     * the counter, and refresh paths compare it with the value they captured at start, so they
     * drop results that a newer toggle has made stale.
     */
    internal val splitRefresh: SplitRefreshSession = SplitRefreshSession()
    /**
     * Repeating refresh loop started by startNodeRefreshLoop. Logout, router logout and account
     * deletion cancel it.
     */
    private var nodeRefreshJob: Job? = null

    /** Fired when [SplitRuntime.serverProbeTargetsJson] changes. */
    private var onServerProbeTargetsChanged: (() -> Unit)? = null

    /**
     * Each of these setters fills a single slot: a later call replaces the earlier listener and
     * does not add a second one.
     */
    fun setOnSplitToggled(listener: () -> Unit) {
        onSplitToggled = listener
    }

    fun setOnSplitCountryChanged(listener: () -> Unit) {
        onSplitCountryChanged = listener
    }

    fun setOnServerProbeTargetsChanged(listener: () -> Unit) {
        onServerProbeTargetsChanged = listener
    }

    /**
     * Elapsed-realtime timestamp of the last refresh triggered by a certificate pin mismatch, with
     * 0 meaning none yet. It is read and written only inside the synchronized block of
     * refreshNodesForCertPin.
     */
    @Volatile
    private var certPinRefreshAt: Long = 0L

    /**
     * Cloud API client. The backend URL and the token are read on each use, so later changes
     * to [_cloudUrl] or the stored token take effect without rebuilding it. The node list is
     * fetched from the same backend URL.
     */
    private val api: CloudApi = CloudApi({ _cloudUrl }, { secrets.token() }, { _cloudUrl })

    /**
     * Its lambdas supply the login check (a stored token and a logged-in state), the current UI
     * language, and a silent relogin it can call to recover a session.
     */
    val notifications: NotificationCenter = NotificationCenter(
        api,
        scope,
        { secrets.token().isNotEmpty() && _state.value.isLoggedIn },
        { _state.value.language },
        { trySilentRelogin() }
    )
    /**
     * Rate gate consulted by refreshNodesForServerFailure, so repeated failures do not start a
     * node refresh each time.
     */
    private val nodeFailureRefresh: RouterNodeRefreshGate = RouterNodeRefreshGate()

    /** Backend base URL; replaced by the saved value at startup. */
    @Volatile
    private var _cloudUrl: String = "https://www.cloud-backend.example"
    /**
     * Non-null once bootstrap has started. Later bootstrap calls then return at once, so boot runs
     * a single time per instance, and awaitBootstrap joins this job.
     */
    private var bootstrapJob: Job? = null
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /** Set once the stored UI language has been applied to the state. */
    private var localeReady: Boolean = false
    /**
     * Passes foreground or background status through to the notification center.
     */
    fun setNotificationsForeground(foreground: Boolean) {
        notifications.setForeground(foreground)
    }

    /**
     * Boot entry. Applies the stored UI language, the saved backend URL, split settings and the
     * cached node catalog, then either continues past the privacy step (a privacy version was
     * already accepted) or shows the privacy screen and loads its document.
     */
    fun bootstrap() {
        // Only the first call launches the boot coroutine. Any later call returns here without
        // doing anything.
        if (bootstrapJob != null) return
        bootstrapJob = scope.launch {
            val saved: PrefsStore.Saved = prefs.snapshot()
            // The stored language code is normalized and written back only when normalization
            // changed it. The resolved language then supplies the boot message text.
            val uiLang: String = AppLanguage.normalizeStored(saved.uiLang)
            if (!uiLang.equals(saved.uiLang)) prefs.setUiLang(uiLang)
            val boot: AppLanguage = AppLanguage.resolve(uiLang)
            // Retries until the copied snapshot is still current, so a concurrent update is never
            // overwritten. This has the same effect as _state.update.
            while (true) {
                val cur: AppUiState = _state.value
                if (!_state.compareAndSet(
                        cur,
                        cur.copy(
                            screen = AppScreen.Boot,
                            bootMessage = boot.t("boot.starting"),
                            languageOverride = uiLang,
                            language = boot
                        )
                    )
                ) continue
                break
            }
            // From here on, onSystemLocaleChanged may act. Before this point it ignores locale
            // changes, so they cannot race with the stored language being applied.
            localeReady = true
            // Set before bootstrapSplit and refreshFallbackDnsTable, because both can reach the
            // backend through api, which reads this URL on each call.
            _cloudUrl = saved.cloudUrl
            bootstrapSplit(saved)
            // Launches in the background. Boot does not wait for the fallback DNS table.
            refreshFallbackDnsTable()
            // Force the void-VPN setting off while the feature flag is disabled.
            if (!FeatureFlags.voidVpnEnabled) prefs.setVoidVpn(false)
            // The cached node list is handed to router routing and shown at once, before any
            // network refresh.
            val nodes: List<CloudNode> = prefs.parseNodesCache(saved.nodesCacheJson)
            RouterNodeRouting.updateCatalog(nodes)
            while (true) {
                val cur: AppUiState = _state.value
                // vpnOk starts true if the last session recorded it or any cached nodes exist. The
                // login field is prefilled only when the user chose to be remembered.
                if (!_state.compareAndSet(
                        cur,
                        cur.copy(
                            username = saved.username,
                            userId = saved.userId,
                            vpnOk = saved.lastVpnOk || !nodes.isEmpty(),
                            authUser = if (saved.rememberUser) saved.username else "",
                            rememberUser = saved.rememberUser,
                            rememberPassword = saved.rememberPassword,
                            nodes = nodes,
                            selectedServerId = NodeCatalog.normalizeSelection(saved.lastServerId),
                            customHost = saved.host,
                            customPin = saved.pin,
                            customSni = saved.sni,
                            fakeChB64 = saved.fakeChB64
                        )
                    )
                ) continue
                break
            }
            // A stored "sg" or "kr" selection is replaced by "auto".
            if (saved.lastServerId == "sg" || saved.lastServerId == "kr") {
                prefs.setLastServerId("auto")
            }
            // Any non-empty stored version counts as accepted, including the "offline" placeholder
            // that acceptPrivacy stores when no document version was loaded.
            if (saved.privacyVersion.isNotEmpty()) {
                // Privacy already accepted.
                routeAfterPrivacy()
                return@launch
            }
            // Switches to the privacy screen before loading, so the loading flag set by loadLegal
            // shows on that screen.
            while (true) {
                val cur: AppUiState = _state.value
                if (_state.compareAndSet(
                        cur,
                        cur.copy(screen = AppScreen.Privacy)
                    )
                ) break
            }
            loadLegal(LegalKind.Privacy)
        }
    }

    // ── On-demand legal documents ───────────────────────────────────────────

    /** Reload the legal document, by default the one for the current legal-page type. */
    fun retryLegal(kind: LegalKind = _state.value.legalKind) {
        // Runs in the background, and the loading and error flags for that kind are reset by
        // loadLegal.
        scope.launch { loadLegal(kind) }
    }

    /** Open the legal document page and load the document. */
    fun openLegal(kind: LegalKind) {
        val cur: AppUiState = _state.value
        // When the legal page is already open, its saved return screen is kept, so switching
        // between documents still returns to the original screen. For example, App → Privacy →
        // Terms keeps App as the return target.
        val origin: AppScreen = if (cur.screen === AppScreen.Legal) cur.legalReturn else cur.screen
        while (true) {
            val curr: AppUiState = _state.value
            if (_state.compareAndSet(
                    curr,
                    curr.copy(
                        screen = AppScreen.Legal,
                        legalKind = kind,
                        legalReturn = if (origin === AppScreen.Legal) AppScreen.App else origin
                    )
                )
            ) break
        }
        // The document loads after the screen switch, so the page shows its loading state in the
        // meantime.
        scope.launch { loadLegal(kind) }
    }

    /** Close the legal page: return to the page that opened it, or to App if that was Legal or Boot. */
    fun closeLegal() {
        val cur: AppUiState = _state.value
        // The return target is read once. Legal and Boot are mapped to App, so closing can never
        // land on the legal page itself or on the boot screen.
        val target: AppScreen = cur.legalReturn
        while (true) {
            val curr: AppUiState = _state.value
            if (_state.compareAndSet(
                    curr,
                    curr.copy(
                        screen = if (target === AppScreen.Legal || target === AppScreen.Boot) AppScreen.App else target
                    )
                )
            ) break
        }
    }

    /**
     * Captures the language once at the start. A later language change starts its own load through
     * setLanguageOverride, and the last applyLegalDoc to finish wins.
     */
    private suspend fun loadLegal(kind: LegalKind) {
        val lang = _state.value.language
        // A blank backend URL falls back to the fixed portal address, which is then passed through
        // PortalConfig.sanitize before it is used to build browser links.
        val apiBase = PortalConfig.sanitize(_cloudUrl.ifBlank { "https://www.cloud-portal.example" })
        // Sets loading for this kind only and clears its error flag. The other document's flags
        // are left untouched.
        markLegalLoading(kind, true)
        try {
            val doc = when (kind) {
                LegalKind.Privacy -> api.privacy(lang.portalLang)
                LegalKind.Terms -> api.terms(lang.portalLang)
            }
            // Prefers the link carried by the document, with the portal base as fallback, as
            // chosen by LegalPortal.pickBrowserUrl.
            applyLegalDoc(kind, doc, LegalPortal.pickBrowserUrl(doc.url, apiBase, kind, lang), false)
        } catch (_: Exception) {
            // On failure, show a title-only document that links to the portal page.
            applyLegalDoc(
                kind,
                PrivacyDoc(
                    title = lang.t(if (kind == LegalKind.Privacy) "auth.privacy" else "auth.terms"),
                ),
                LegalPortal.browserUrl(apiBase, kind, lang),
                true,
            )
        }
    }

    /**
     * Only the fields of the given kind change. Setting loading to true also clears the earlier
     * error for that kind.
     */
    private fun markLegalLoading(kind: LegalKind, loading: Boolean) {
        _state.update { st ->
            when (kind) {
                LegalKind.Privacy -> st.copy(privacyLoading = loading, privacyError = false)
                LegalKind.Terms -> st.copy(termsLoading = loading, termsError = false)
            }
        }
    }

    /**
     * A blank title falls back to the localized name and a blank body falls back to the summary.
     * On failure, the summary and body are emptied and only the title and link remain. Only
     * Privacy stores a version, and it is overwritten even on failure, so acceptPrivacy falls back
     * to "offline" when that version is blank.
     */
    private fun applyLegalDoc(kind: LegalKind, doc: PrivacyDoc, url: String, loadFailed: Boolean) {
        _state.update { st ->
            when (kind) {
                LegalKind.Privacy -> {
                    st.copy(
                        privacyTitle = doc.title.ifBlank { st.language.t("auth.privacy") },
                        privacySummary = if (loadFailed) "" else doc.summary,
                        privacyBody = if (loadFailed) "" else doc.body.ifBlank { doc.summary },
                        privacyVersion = doc.version,
                        privacyUrl = url,
                        privacyLoading = false,
                        privacyError = loadFailed,
                    )
                }
                LegalKind.Terms -> st.copy(
                    termsTitle = doc.title.ifBlank { st.language.t("auth.terms") },
                    termsSummary = if (loadFailed) "" else doc.summary,
                    termsBody = if (loadFailed) "" else doc.body.ifBlank { doc.summary },
                    termsUrl = url,
                    termsLoading = false,
                    termsError = loadFailed,
                )
            }
        }
    }

    /**
     * Only records the checkbox state. Nothing is saved until acceptPrivacy.
     */
    fun setPrivacyAgreed(v: Boolean) {
        _state.update { it.copy(privacyAgreed = v) }
    }

    /**
     * Does nothing unless the checkbox is set. The saved version is what lets bootstrap skip the
     * privacy screen on the next start.
     */
    fun acceptPrivacy() {
        scope.launch {
            val st = _state.value
            if (!st.privacyAgreed) return@launch
            prefs.setPrivacyVersion(st.privacyVersion.ifBlank { "offline" })
            routeAfterPrivacy()
        }
    }

    /**
     * Enters the app on the local session when canEnterWithoutFreshLogin allows it, and otherwise
     * shows the auth screen as logged out.
     */
    private suspend fun routeAfterPrivacy() {
        if (canEnterWithoutFreshLogin()) {
            restoreLocalSession()
            routeAfterEntitlement()
            // The screen is already switched when this runs, so the refresh happens behind the
            // visible app and does not delay entry.
            scope.launch { refreshAfterLocalEntry() }
        } else {
            _state.update { it.copy(screen = AppScreen.Auth, isLoggedIn = false) }
        }
    }

    /** After entering on the local session: the cloud assets are refreshed, with no screen change. */
    private suspend fun refreshAfterLocalEntry() {
        // Called with its default argument, so the node catalog is refreshed too.
        refreshCloudAssets()
    }

    // A saved user and password plus a token or cached nodes are enough to skip the login screen.
    private suspend fun canEnterWithoutFreshLogin(): Boolean {
        // Needs a saved username, a saved password, and either a token, a cached node list in
        // preferences or nodes already in state. For example, a user with a password but neither
        // token nor cached nodes still has to log in.
        val saved = prefs.snapshot()
        if (saved.username.trim().isEmpty()) return false
        if (secrets.password().isEmpty()) return false
        return secrets.token().isNotEmpty() || saved.nodesCacheJson.isNotBlank() || _state.value.nodes.isNotEmpty()
    }

    /**
     * The display name comes from the stored username, or from the login field when that is blank.
     * The state is marked logged in before notifications are told about it.
     */
    private fun restoreLocalSession() {
        val st = _state.value
        val name = st.username.ifBlank { st.authUser }
        _state.update {
            it.copy(
                isLoggedIn = true,
                username = name,
                vpnOk = it.vpnOk || it.nodes.isNotEmpty() || true,
            )
        }
        notifications.onLoggedIn()
    }

    /**
     * Email verification takes priority over the app screen whenever the account still needs it.
     */
    private fun routeAfterEntitlement() {
        if (_state.value.needsEmailVerification) {
            _state.update {
                it.copy(screen = AppScreen.EmailVerify)
            }
        } else {
            _state.update {
                it.copy(screen = AppScreen.App)
            }
        }
    }

    /**
     * A null argument leaves its field unchanged. Changing the user, password or email clears the
     * shown error, while toggles and the verification code keep it.
     */
    fun updateAuth(
        user: String? = null,
        email: String? = null,
        pass: String? = null,
        pass2: String? = null,
        isRegister: Boolean? = null,
        rememberUser: Boolean? = null,
        rememberPassword: Boolean? = null,
        showPassword: Boolean? = null,
        verifyCode: String? = null,
    ) {
        _state.update { it.copy(
            authUser = user ?: it.authUser,
            authEmail = email ?: it.authEmail,
            authPass = pass ?: it.authPass,
            authPass2 = pass2 ?: it.authPass2,
            authIsRegister = isRegister ?: it.authIsRegister,
            rememberUser = rememberUser ?: it.rememberUser,
            rememberPassword = rememberPassword ?: it.rememberPassword,
            showPassword = showPassword ?: it.showPassword,
            errorText = if (user != null || pass != null || email != null) null else it.errorText,
            verifyCode = verifyCode ?: it.verifyCode,
        ) }
    }

    /**
     * Validation runs before any network call: the trimmed user must have at least 2 characters
     * and the password at least 4. For example, user "a" or password "abc" only sets
     * err.need_fields.
     */
    fun loginOrRegister() {
        scope.launch {
            val u = _state.value
            val userTrim = u.authUser.trim()
            if (userTrim.length < 2 || u.authPass.length < 4) {
                _state.update { it.copy(errorText = u.language.t("err.need_fields")) }
                return@launch
            }
            if (u.authIsRegister) {
                val em = u.authEmail.trim()
                // Registration needs an email that contains both "@" and "." and a repeated
                // password that matches exactly.
                if (em.isEmpty() || !em.contains("@") || !em.contains(".")) {
                    _state.update { it.copy(errorText = u.language.t("err.need_email")) }
                    return@launch
                }
                if (u.authPass != u.authPass2) {
                    _state.update { it.copy(errorText = u.language.t("err.pass_mismatch")) }
                    return@launch
                }
            }
            // authBusy is set here and cleared in finally, so every path out of the attempt,
            // including exceptions, turns it off.
            _state.update { it.copy(authBusy = true, errorText = null) }
            try {
                // The password comes from the snapshot taken before the call, because applyAuth
                // empties authPass in state.
                val password = u.authPass
                val email = u.authEmail.trim()
                val r = authAgainstPortal(userTrim, u.authPass, u.authIsRegister, email)
                applyAuth(r, password)
                routeAfterEntitlement()
                // Cloud assets are refreshed only when the user lands on the app. On the
                // verification screen, submitEmailVerification refreshes them after a successful
                // code.
                if (_state.value.screen != AppScreen.EmailVerify) {
                    refreshCloudAssets()
                }
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                // Offline entry needs a login (not a registration), an error message that
                // PortalConfig classifies as unreachable, and a non-empty typed password.
                val canOfflineLogin =
                    !u.authIsRegister &&
                        PortalConfig.isUnreachable(msg) &&
                        u.authPass.isNotEmpty()
                if (canOfflineLogin) {
                    // Portal unreachable: enter the app with the locally saved account.
                    secrets.savePassword(u.authPass)
                    // Saves the account with userId 0 and lastVpnOk true, and shows
                    // err.portal_offline as a notice while entering the app.
                    prefs.saveAccount(userTrim, 0, u.rememberUser, true)
                    _state.update {
                        it.copy(
                            screen = AppScreen.App,
                            isLoggedIn = true,
                            username = userTrim,
                            authBusy = false,
                            errorText = u.language.t("err.portal_offline"),
                        )
                    }
                    notifications.onLoggedIn()
                    refreshFallbackDnsTable()
                } else {
                    // Any other failure stays on the auth screen with a localized message and a
                    // logged-out state.
                    _state.update {
                        it.copy(
                            errorText = localizeCloudError(e, u.language),
                            isLoggedIn = false,
                            authBusy = false,
                        )
                    }
                }
            } finally {
                _state.update { it.copy(authBusy = false) }
            }
        }
    }

    /**
     * Registration also sends the cloud-side language code. Login sends only the credentials, and
     * errors from either call propagate to the caller.
     */
    @Throws(CloudException::class, JSONException::class)
    private suspend fun authAgainstPortal(
        username: String,
        password: String,
        register: Boolean,
        email: String,
    ): AuthResult =
        if (register) api.register(username, password, email, _state.value.language.cloudLang) else api.login(username, password)

    /** Suspends until the job started by [bootstrap] has finished. */
    suspend fun awaitBootstrap() {
        // Calls bootstrap first so boot starts if it has not yet. Joining a job that has already
        // finished returns at once.
        bootstrap()
        bootstrapJob?.join()
    }

    /**
     * Fetches the current user and applies it to state. Errors are not caught here and reach the
     * caller.
     */
    suspend fun refreshRouterAccount(): CloudUser {
        val me = api.me()
        applyUser(me)
        return me
    }

    /**
     * Does nothing unless MiFi support is enabled. The qualified call runs the package-level
     * function of the same name on the IO dispatcher, not this method.
     */
    private fun resetRouterRoutesForLogout() {
        if (!FeatureFlags.mifiEnabled) return
        scope.launch(Dispatchers.IO) {
            com.ellerel.app.model.resetRouterRoutesForLogout()
        }
    }

    /**
     * 路由器登出：清本机会话，**不**聚焦、**不**拉起全隧道、**不**自动连接隧道。
     */
    suspend fun logoutForRouter() {
        // Teardown order: notifications, DNS state, router routes, the refresh loop, the router
        // node catalog, then the secrets and preferences. The username is not kept.
        notifications.onLoggedOut()
        DnsRuntime.onLogout()
        resetRouterRoutesForLogout()
        nodeRefreshJob?.cancel()
        RouterNodeRouting.updateCatalog(emptyList())
        secrets.clearSession()
        prefs.clearSession(keepUsername = false)
        // The new state keeps only the language and split-country settings, so the next login
        // starts from an empty account.
        _state.update {
            AppUiState(
                screen = AppScreen.Auth,
                language = it.language,
                languageOverride = it.languageOverride,
                routeSplit = it.routeSplit,
                splitCountry = it.splitCountry,
                splitCountryResolved = it.splitCountryResolved,
            )
        }
    }

    /** 路由器端账号密码登录（不自动拨号）。 */
    suspend fun loginForRouter(username: String, password: String): CloudNode {
        // Waits for boot so the saved selection and cached nodes are in state before they are used
        // below.
        awaitBootstrap()
        // Forces both remember flags on, so applyAuth saves the account and the password for the
        // router.
        prefs.setRemember(rememberUser = true, rememberPassword = true)
        _state.update {
            it.copy(rememberUser = true, rememberPassword = true)
        }
        // Login and catalog failures are not caught and propagate to the caller. A non-blank
        // catalog error is turned into a CloudException.
        val result = api.login(username, password)
        applyAuth(result, password)
        val detail = api.nodesDetailed()
        if (detail.error.isNotBlank()) throw CloudException(detail.error)
        RouterNodeRouting.updateCatalog(detail.nodes)

        // Tries the current selection first, then automatic selection, and throws err.no_nodes
        // when neither yields a node.
        val selected =
            NodeCatalog.select(detail.nodes, _state.value.selectedServerId)
                ?: NodeCatalog.select(detail.nodes, "auto")
                ?: throw CloudException("err.no_nodes")
        // 仅当原选择命中所选节点时保留，否则回落到 auto
        val sid = _state.value.selectedServerId.takeIf { id ->
            id == selected.serverId
        } ?: "auto"

        _state.update { st ->
            st.copy(
                nodes = detail.nodes,
                nodesMessage = "",
                selectedServerId = sid,
            )
        }
        // The catalog and the kept or reset selection are both persisted, so the next boot sees
        // them.
        prefs.saveNodesCache(detail.nodes)
        prefs.setLastServerId(sid)
        return selected
    }

    /**
     * The token is saved first, then the remember flags. The account is persisted only when
     * rememberUser is set, and the password is saved or cleared according to rememberPassword.
     */
    private suspend fun applyAuth(r: AuthResult, passToSave: String) {
        secrets.saveToken(r.token)
        val cur = _state.value
        prefs.setRemember(cur.rememberUser, cur.rememberPassword)
        if (cur.rememberUser) {
            prefs.saveAccount(
                username = r.user.username,
                userId = r.user.id,
                rememberUser = true,
                lastVpnOk = r.user.vpnOk == true,
            )
        }
        if (cur.rememberPassword) {
            secrets.savePassword(passToSave)
        } else {
            secrets.clearPassword()
        }
        // A verification flag coming from the auth result overrides the user object's own flag.
        applyUser(r.user, r.needsEmailVerification)
        // The typed passwords are wiped from state. A verification email already pending is kept,
        // and otherwise the account's email or the typed email is used.
        _state.update {
            it.copy(
                isLoggedIn = true,
                authPass = "",
                authPass2 = "",
                pendingVerifyEmail =
                    it.pendingVerifyEmail.ifBlank { r.user.email ?: it.authEmail },
                verifyCode = "",
            )
        }
        notifications.onLoggedIn()
    }

    /**
     * Passing null for needsVerification takes the user's own flag, and a null flag there counts
     * as false.
     */
    private fun applyUser(u: CloudUser, needsVerification: Boolean? = null) {
        val nev = needsVerification ?: (u.needsEmailVerification == true)
        // Unknown values keep the previous ones: null vpnOk, plan and expiry, and quota or usage
        // figures not marked known. The known flags only ever turn on. subStatus and exclusive are
        // reset on every call.
        _state.update { st ->
            st.copy(
                username = u.username,
                userId = u.id,
                vpnOk = u.vpnOk ?: st.vpnOk,
                exclusive = u.exclusive == true,
                trafficQuotaBytes = if (u.quotaKnown) u.trafficQuotaBytes else st.trafficQuotaBytes,
                usedTotalBytes = if (u.usedKnown) u.usedTotalBytes else st.usedTotalBytes,
                quotaKnown = u.quotaKnown || st.quotaKnown,
                usedKnown = u.usedKnown || st.usedKnown,
                planName = u.planName ?: st.planName,
                subStatus = u.subStatus ?: "",
                subExpiresAt = u.subExpiresAt ?: st.subExpiresAt,
                needsEmailVerification = nev,
                errorText = null,
            )
        }
        // Persisted in a separate coroutine. lastVpnOk is saved as true only when the server
        // explicitly reported vpnOk as true.
        scope.launch {
            prefs.saveAccount(u.username, u.id, _state.value.rememberUser, u.vpnOk == true)
        }
    }

    fun submitEmailVerification() {
        scope.launch {
            // The trimmed code must be at least 4 characters, and a shorter one is rejected before
            // any network call.
            val code = _state.value.verifyCode.trim()
            if (code.length < 4) {
                _state.update { it.copy(errorText = _state.value.language.t("err.need_code")) }
                return@launch
            }
            _state.update { it.copy(errorText = null, verifyBusy = true) }
            try {
                val user = api.verifyEmail(code)
                // The account is treated as verified right away, whatever flag the returned user
                // carries, and the app then routes to the app screen and refreshes assets.
                applyUser(user, false)
                _state.update { it.copy(verifyCode = "", needsEmailVerification = false) }
                routeAfterEntitlement()
                refreshCloudAssets()
            } catch (e: Exception) {
                _state.update { it.copy(errorText = localizeCloudError(e, _state.value.language)) }
            } finally {
                _state.update { it.copy(verifyBusy = false) }
            }
        }
    }

    /**
     * verifyBusy covers the request, and a failure leaves the pending address unchanged and shows
     * a localized error.
     */
    fun resendEmailVerification() {
        scope.launch {
            _state.update { it.copy(errorText = null, verifyBusy = true) }
            try {
                val msg = api.resendVerification(_state.value.language.cloudLang)
                // The reply names the address the code went to; a blank one leaves it unchanged.
                if (msg.isNotBlank()) _state.update { it.copy(pendingVerifyEmail = msg) }
            } catch (e: Exception) {
                _state.update { it.copy(errorText = localizeCloudError(e, _state.value.language)) }
            } finally {
                _state.update { it.copy(verifyBusy = false) }
            }
        }
    }

    /**
     * Auth comes first so the later calls carry a valid token. With refreshNodeCatalog false, only
     * the node catalog is skipped.
     */
    suspend fun refreshCloudAssets(refreshNodeCatalog: Boolean = true) {
        // Auth first: try a silent relogin when no token is stored.
        if (secrets.token().isEmpty()) trySilentRelogin()
        if (secrets.token().isNotEmpty()) softRefreshMe()

        if (refreshNodeCatalog) refreshNodes()
        refreshFakeCh()
        refreshSplitTables()
        // Returns early when the loop is already active. This matters because the loop itself
        // calls refreshCloudAssets and would otherwise start another loop.
        startNodeRefreshLoop()
    }

    /**
     * Needs a saved username and password. On success it stores the new token and applies the user
     * as verified. Any exception, such as bad credentials or no network, returns false.
     */
    internal suspend fun trySilentRelogin(): Boolean {
        val snap = prefs.snapshot()
        val username = snap.username.trim()
        val password = secrets.password()
        if (username.isEmpty() || password.isEmpty()) return false
        return try {
            val auth = api.login(username, password)
            secrets.saveToken(auth.token)
            applyUser(auth.user, needsVerification = false)
            notifications.onLoggedIn()
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Убедиться, что токен валиден и подтянуть профиль с сервера. */
    suspend fun refreshAccount() {
        // Returns at once if a refresh is already running, so concurrent callers do not run it
        // twice.
        if (_state.value.accountBusy) return
        _state.update { it.copy(accountBusy = true, accountError = "") }
        try {
            // Without a token, a failed silent relogin is reported as err.session_expired through
            // accountError.
            if (secrets.token().isEmpty()) {
                if (!trySilentRelogin()) throw CloudException("err.session_expired")
            }
            // Only a 401 triggers one silent relogin and a single retry. Any other CloudException,
            // or a failed relogin, is rethrown to the outer catch.
            val u = try {
                api.me()
            } catch (e: CloudException) {
                if (e.httpCode != 401) throw e
                if (trySilentRelogin()) {
                    api.me()
                } else {
                    throw e
                }
            }
            applyUser(u)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it is not shown as an account error.
            // Everything else becomes a localized accountError.
            if (e is CancellationException) throw e
            _state.update { it.copy(accountError = localizeCloudError(e, it.language)) }
        } finally {
            _state.update { it.copy(accountBusy = false) }
        }
    }

    /**
     * Runs the full account refresh, including its busy guard and its silent relogin on 401.
     */
    private suspend fun softRefreshMe() {
        refreshAccount()
    }

    /**
     * nodesBusy covers the whole call and is reset in finally, including on the early return for
     * guests.
     */
    suspend fun refreshNodes() {
        _state.update { it.copy(nodesBusy = true) }
        try {
            // A guest (no token even after relogin) keeps any cached list. The guest message
            // appears only when nothing is shown at all.
            if (secrets.token().isEmpty()) {
                trySilentRelogin()
            }
            if (secrets.token().isEmpty()) {
                if (_state.value.nodes.isEmpty()) {
                    _state.update {
                        it.copy(
                            nodesMessage = _state.value.language.t("err.nodes_guest"),
                        )
                    }
                }
                return
            }
            // A non-blank error in the result is thrown, so it goes through the same catch as
            // network failures.
            val result = api.nodesDetailed()
            if (result.error.isNotBlank()) {
                throw CloudException(result.error)
            }
            // The router catalog follows the cloud reply even when it is empty, whatever the MiFi
            // flag.
            RouterNodeRouting.updateCatalog(result.nodes)
            // Without MiFi support an empty list does not overwrite the cache.
            if (FeatureFlags.mifiEnabled || result.nodes.isNotEmpty()) {
                prefs.saveNodesCache(result.nodes)
            }
            // Picks the message for an empty list: the server's own message first, then the
            // no_group and no_subscription reasons, then a generic text.
            if (result.nodes.isEmpty()) {
                val lang = _state.value.language
                val emptyMsg =
                    when {
                        result.message.isNotBlank() -> localizeCloudError(result.message, lang)
                        result.reason == "no_group" -> lang.t("err.nodes_no_group")
                        result.reason == "no_subscription" -> lang.t("err.nodes_no_sub")
                        else -> lang.t("err.nodes_empty")
                    }
                if (FeatureFlags.mifiEnabled) {
                    // With MiFi support the shown list is cleared as well.
                    _state.update {
                        it.copy(
                            nodes = emptyList(),
                            nodesMessage = emptyMsg,
                        )
                    }
                } else if (_state.value.nodes.isEmpty()) {
                    _state.update {
                        it.copy(
                            nodesMessage = emptyMsg,
                        )
                    }
                } else {
                    _state.update {
                        it.copy(
                            nodesMessage = lang.t("err.nodes_cloud_empty"),
                        )
                    }
                }
            } else {
                // A non-empty reply marks the session logged in, replaces the list and clears the
                // message. The account is then saved with lastVpnOk true.
                _state.update {
                    it.copy(
                        isLoggedIn = true,
                        nodes = result.nodes,
                        nodesMessage = "",
                    )
                }
                prefs.saveNodesCache(result.nodes)
                prefs.saveAccount(_state.value.username, _state.value.userId, _state.value.rememberUser, true)
                val sel = _state.value.selectedServerId
                // A selected cloud node that is no longer offered falls back to automatic selection.
                if (sel != "auto" && sel.startsWith("cloud:")) {
                    val stillThere = result.nodes.any { n -> n.serverId == sel }
                    if (!stillThere) {
                        selectServer("auto")
                    }
                }
            }
        } catch (e: Exception) {
            // Counts as an expired session when it is a CloudException with HTTP 401, the
            // err.session_expired code, or a message containing the fixed expired-login text.
            val msg = e.message.orEmpty()
            val lang = _state.value.language
            val sessionExpired =
                e is CloudException &&
                    (e.httpCode == 401 ||
                        msg == "err.session_expired" ||
                        msg.contains("\u767b\u5f55\u5df2\u5931\u6548"))
            // Checked in order: an expired session that a silent relogin repairs refetches the
            // nodes. Otherwise an existing list is kept with a note, and only with no list is the
            // localized error, or err.nodes_unavailable, shown.
            when {
                sessionExpired && trySilentRelogin() -> {
                    refreshNodesAfterRelogin()
                }
                sessionExpired && _state.value.nodes.isNotEmpty() -> {
                    _state.update {
                        it.copy(
                            nodesMessage = lang.t("err.nodes_expired_cache"),
                        )
                    }
                }
                _state.value.nodes.isNotEmpty() -> {
                    _state.update {
                        it.copy(
                            nodesMessage = lang.t("err.nodes_refresh_cache"),
                        )
                    }
                }
                else -> {
                    _state.update {
                        val localized = localizeCloudError(e, lang)
                        it.copy(
                            nodesMessage = localized.ifBlank { lang.t("err.nodes_unavailable") },
                        )
                    }
                }
            }
        } finally {
            _state.update { it.copy(nodesBusy = false) }
        }
    }

    /**
     * Refetches once after a relogin. An empty reply leaves the current list as it is, and a
     * failure shows a message only when there is no list to fall back on.
     */
    private suspend fun refreshNodesAfterRelogin() {
        try {
            val result = api.nodesDetailed()
            if (result.nodes.isNotEmpty()) {
                _state.update { it.copy(nodes = result.nodes, nodesMessage = "") }
                prefs.saveNodesCache(result.nodes)
            }
        } catch (e: Exception) {
            // Only surface the error when there is no node list to fall back on.
            if (_state.value.nodes.isEmpty()) {
                _state.update { it.copy(nodesMessage = _state.value.language.t("err.nodes_refresh_fail")) }
            }
        }
    }

    /**
     * Skipped without a token. A result marked not usable leaves the saved client-hello data
     * unchanged, and otherwise it is put in state and persisted.
     */
    private suspend fun refreshFakeCh() {
        if (secrets.token().isEmpty()) return
        try {
            val result = api.fingerprintMe()
            if (!result.usable) return
            _state.update { it.copy(fakeChB64 = result.helloB64) }
            prefs.saveFakeCh(result.helloB64)
        } catch (e: Exception) {
            // Best effort; failures are ignored.
        }
    }

    private fun startNodeRefreshLoop() {
        if (nodeRefreshJob?.isActive == true) return
        nodeRefreshJob = scope.launch {
            var tick = 0
            while (true) {
                // Waits 1,800,000 ms, which is 30 minutes, per tick. With MiFi the catalog reload
                // needs tick % 48 == 0, so it happens every 48 × 30 minutes, which is 24 hours,
                // while the other assets refresh every tick.
                delay(1_800_000L)
                tick++
                if (secrets.token().isNotEmpty() || _state.value.isLoggedIn) {
                    // With MiFi enabled the node catalog is reloaded only on every 48th tick.
                    refreshCloudAssets(!FeatureFlags.mifiEnabled || tick % 48 == 0)
                }
            }
        }
    }

    /**
     * The synchronized block covers only the cooldown check and the timestamp update. Only one of
     * several concurrent callers passes, and the suspending refresh then runs outside the lock.
     * The call returns true only when a refresh was started.
     */
    suspend fun refreshNodesForCertPin(nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
        synchronized(this) {
            if (!CertPinRecovery.mayRefresh(nowMs, certPinRefreshAt)) return false
            certPinRefreshAt = nowMs
        }
        ConnectionJournal.event("node_catalog", "cert_pin_mismatch", JSONObject().put("cooldown_s", 60))
        refreshNodes()
        return true
    }

    /**
     * Applies NodeSelect's ranking to the online nodes minus the excluded id, using the qualities
     * from the latest probe run.
     */
    fun bestNodeExcluding(excludeId: String?): CloudNode? =
        NodeSelect.pickBest(probeCandidates().filter { it.id != excludeId }, qualities)

    @Throws(JSONException::class)
    fun refreshNodesForServerFailure() {
        // Only with MiFi support, and only when the gate grants a slot. The refresh itself is
        // launched without waiting, after a journal event that records a 600 s cooldown.
        if (FeatureFlags.mifiEnabled &&
            nodeFailureRefresh.acquire(true, false, true, false, SystemClock.elapsedRealtime())
        ) {
            ConnectionJournal.event(
                "router_node_catalog",
                "server_unreachable_local_online",
                JSONObject().put("cooldown_s", 600),
            )
            scope.launch { refreshNodes() }
        }
    }

    /**
     * The id is normalized first. State changes at once, and the choice is persisted in the
     * background.
     */
    fun selectServer(id: String) {
        val selected = NodeCatalog.normalizeSelection(id)
        _state.update { it.copy(selectedServerId = selected) }
        scope.launch { prefs.setLastServerId(selected) }
    }

    fun setCustomEndpoint(host: String, pin: String, sni: String) {
        _state.update { it.copy(customHost = host, customPin = pin, customSni = sni) }
        // The custom endpoint is always saved with port "443".
        scope.launch { prefs.saveCustomEndpoint(host, "443", pin, sni) }
    }

    /** 仅在选择“自动”时探测节点质量。 */
    suspend fun ensureProbedForAutoConnect() {
        val selected = _state.value.selectedServerId
        if (selected != "auto") return
        probeNodeQualities()
    }

    /** 返回最近一次探测得到的节点质量。 */
    fun nodeQualities(): Map<String, NodeProbeQuality> = qualities

    /**
     * Returns without touching rttProbing when no node is online. Probing runs on the IO
     * dispatcher, with every endpoint treated as reachable.
     */
    suspend fun probeNodeQualities() {
        val nodes = probeCandidates()
        if (nodes.isEmpty()) return
        _state.update { it.copy(rttProbing = true) }
        try {
            val results = withContext(Dispatchers.IO) {
                NodeHealthProbe.probeAll(nodes, endpointsReachable = { true })
            }
            // The map shows 0 for nodes without a median, and "auto" gets the best node's median.
            // For example, a at 40 ms and b without a median give {a: 40, b: 0, auto: 40} when a
            // ranks best.
            qualities = results.associateBy { it.nodeId }
            val map = results.associate { it.nodeId to (it.rttMsMedian ?: 0L) }.toMutableMap()
            NodeSelect.pickBest(nodes, qualities)?.let { best ->
                qualities[best.id]?.rttMsMedian?.let { map["auto"] = it }
            }
            _state.update { it.copy(nodeRtts = map) }
        } finally {
            _state.update { it.copy(rttProbing = false) }
        }
    }

    /**
     * Only online nodes from the current list are probed or picked.
     */
    private fun probeCandidates(): List<CloudNode> {
        return NodeCatalog.online(_state.value.nodes)
    }

    /**
     * "custom" builds a node from the user's endpoint. Any other selection goes through
     * NodeCatalog.select with the latest probe qualities. A resolved node reports its country, or
     * its region when the country is null, to DnsRuntime.
     */
    fun resolvedNodeForConnect(): CloudNode? {
        val s = _state.value
        val node = if (s.selectedServerId == "custom") {
            builtinAsNode("custom")
        } else {
            NodeCatalog.select(s.nodes, s.selectedServerId, qualities)
        }
        node?.let { DnsRuntime.onServerRegion(node.country ?: node.region) }
        return node
    }

    /**
     * "sg" and "auto" both map to the primary preset. For a custom preset, host, pin and SNI come
     * from the user's values, and a blank SNI falls back to the fixed host name.
     */
    fun builtinAsNode(id: String): CloudNode? {
        val s = _state.value
        val preset = when (id) {
            "custom" -> DefaultServers.byId("custom")
            "sg" -> DefaultServers.PRIMARY
            "kr" -> DefaultServers.KR
            "auto" -> DefaultServers.PRIMARY
            else -> DefaultServers.byId(id)
        }
        val host = if (preset.custom) s.customHost else preset.host
        val pin = if (preset.custom) s.customPin else preset.pin
        val sni = if (preset.custom) s.customSni.ifBlank { "www.edge-host.example" } else preset.sni
        // A blank host, such as a custom endpoint never filled in, yields null, so nothing is
        // offered to connect.
        if (host.isBlank()) return null
        // Only the "sg" and "kr" presets get a region. Every built node is marked online and uses
        // the "quic" protocol.
        val region = when (preset.id) {
            "sg" -> "SG"
            "kr" -> "KR"
            else -> null
        }
        return CloudNode(
            preset.id,
            preset.label,
            host,
            preset.port,
            sni,
            pin,
            region,
            titleEn = preset.label,
            online = true,
            vpnProtocol = "quic",
        )
    }

    /**
     * Checked in order: automatic selection, a matching node's localized name, the preset ids, and
     * finally the generic auto label for unknown ids.
     */
    fun displayNameForSelection(lang: AppLanguage = _state.value.language): String {
        val s = _state.value
        if (s.selectedServerId == "auto") return lang.t("srv.smart")
        s.nodes.find { it.serverId == s.selectedServerId }?.let { return it.displayName(lang) }
        return when (s.selectedServerId) {
            "sg" -> NodeTitles.countryName("SG", lang)
            "kr" -> NodeTitles.countryName("KR", lang)
            "custom" -> s.customHost.ifBlank { lang.t("srv.custom") }
            else -> lang.t("srv.auto")
        }
    }

    /**
     * Returns the stored account password, which is empty when it was never saved or has been
     * cleared.
     */
    fun vpnPassword(): String = secrets.password()

    /**
     * Loads the stored probe targets for [country] into [SplitRuntime] without notifying listeners.
     */
    private fun stageStoredProbeTargets(country: String, clearIfMissing: Boolean = false) {
        // With clearIfMissing, the loaded value passes through
        // ServerProbeTargets.runtimeAfterRegionChange with the current country. Callers stage
        // before assigning the country, so SplitRuntime.country is still the old one here.
        val loaded = SplitStore.loadProbeTargetsJson(country)
        SplitRuntime.serverProbeTargetsJson = if (clearIfMissing) {
            ServerProbeTargets.runtimeAfterRegionChange(SplitRuntime.country, country, loaded)
        } else {
            loaded
        }
    }

    /** Publishes the stored probe targets when [country] is the current split country. */
    private fun publishStoredProbeTargets(country: String) {
        // Countries are compared after normalization. Only a non-null stored value that differs
        // from the runtime one replaces it and notifies, so a missing store entry never clears the
        // runtime targets.
        if (SplitCountries.normalize(country) == SplitCountries.normalize(SplitRuntime.country)) {
            val loaded = SplitStore.loadProbeTargetsJson(country)
            if (loaded != null && SplitRuntime.serverProbeTargetsJson != loaded) {
                SplitRuntime.serverProbeTargetsJson = loaded
                onServerProbeTargetsChanged?.invoke()
            }
        }
    }

    private suspend fun bootstrapSplit(savedIn: PrefsStore.Saved) {
        var saved = savedIn
        // The decoy preference is applied to state and to the controller before any split
        // decision.
        _state.update { it.copy(decoyTraffic = saved.decoyTraffic) }
        DecoyController.setUserEnabled(saved.decoyTraffic)
        val record = prefs.splitRegionRecord()
        val signals = RegionDetectAndroid.read(app)
        // The region guess combines the stored code, whether this is a prior install, and the
        // locale and time zone countries.
        val boot = RegionDetect.boot(
            record.storedCode,
            record.priorInstall,
            signals.localeCountry,
            signals.zoneCountry,
        )
        val (storedRoute, askMode) = prefs.tunnelModeRecord()
        // Locale country first, then time zone country, then the detected region.
        val regionCountry = signals.localeCountry ?: signals.zoneCountry ?: boot.country ?: ""
        val initial = TunnelMode.initial(
            storedRoute,
            record.priorInstall,
            askMode,
            if (storedRoute == null) {
                // A region default is computed only when no tunnel mode was stored. The TV and
                // MiFi flags also feed the starting mode.
                NativeCore.defaultTunnelModeForRegion(regionCountry)
            } else {
                null
            },
            TvDevices.isTelevisionDevice(app),
            FeatureFlags.mifiEnabled,
        )
        if (storedRoute == null) {
            // Persist the resolved starting mode when none was stored yet.
            prefs.setRouteSplit(initial.routeSplit)
            saved = saved.copy(routeSplit = initial.routeSplit)
        }
        // The native core mode follows the stored or newly resolved split flag.
        NativeCore.tunnelMode = TunnelMode.fromRouteSplit(saved.routeSplit)
        FallbackDns.onCountry(regionCountry)
        if (initial.ask) _state.update { it.copy(tunnelModePromptRequired = true) }
        SplitRuntime.routeSplitEnabled = saved.routeSplit
        // With split routing on but no region known yet, the country is cleared and the picker
        // required. No tables are loaded until the user picks one.
        if (SplitGate.routing(saved.routeSplit)) {
            if (boot.showPicker) {
                _state.update {
                    it.copy(splitCountry = "", splitCountryResolved = "", splitGeoSource = "unset", regionPickerRequired = true)
                }
                return
            }
            // Probe targets are staged before the country is assigned, so the country listener
            // sees targets that already match the new country.
            prefs.setSplitCountry(boot.country, true)
            stageStoredProbeTargets(boot.country)
            SplitRuntime.routeSplitEnabled = saved.routeSplit
            assignSplitCountry(boot.country)
            SplitRuntime.geoSource = boot.source
            val loaded = SplitDownloader.loadCached(boot.country, _state.value.language)
            // The epoch is read just before taking the lock, and the cached download is applied
            // under that lock before the network refresh.
            val epoch = splitRefresh.currentEpoch()
            splitRefresh.withLock { bootstrapSplit(epoch, loaded, boot) }
            refreshSplitTables("boot")
        } else {
            // With split routing off, the state shows routing as off. The country is recorded when
            // known, and the picker is required otherwise.
            if (boot.showPicker) {
                _state.update {
                    it.copy(
                        routeSplit = false,
                        splitCountry = "",
                        splitCountryResolved = "",
                        splitGeoSource = "unset",
                        regionPickerRequired = true,
                    )
                }
            } else {
                prefs.setSplitCountry(boot.country, true)
                stageStoredProbeTargets(boot.country)
                assignSplitCountry(boot.country)
                SplitRuntime.geoSource = boot.source
                _state.update {
                    it.copy(
                        routeSplit = false,
                        splitCountry = boot.country,
                        splitCountryResolved = boot.country,
                        splitGeoSource = boot.source,
                        regionPickerRequired = false,
                    )
                }
            }
            // Takes the session lock to clear any applied routing. The clear does nothing if
            // routing has been turned on in the meantime.
            clearAppliedSplitRouting()
            if (!boot.showPicker) {
                // Tables are still refreshed in the background when split routing is off.
                refreshSplitTables("boot")
            }
        }
    }

    /** Sets [SplitRuntime.country]; returns whether it changed. */
    private fun assignSplitCountry(country: String): Boolean {
        // The listener fires after the assignment, so it reads the new value. Setting the same
        // country does not notify.
        val changed = SplitRuntime.country != country
        SplitRuntime.country = country
        if (changed) onSplitCountryChanged?.invoke()
        return changed
    }

    /**
     * State and controller change at once. The choice is persisted in the background, and the
     * tables refresh only when decoy traffic is turned on.
     */
    fun setDecoyTraffic(on: Boolean) {
        _state.update { it.copy(decoyTraffic = on) }
        DecoyController.setUserEnabled(on)
        scope.launch {
            prefs.setDecoyTraffic(on)
            if (on) refreshSplitTables("decoy_toggle")
        }
    }

    /** Fetches the client config and hands it to the fallback DNS table. */
    fun refreshFallbackDnsTable() {
        scope.launch {
            // A 401 runs the silent relogin through this lambda once before the retry.
            FallbackDns.onClientConfig(api.clientConfig({ refreshFallbackDnsRelogin() }))
        }
    }

    /** Tunnel mode to report, from the session's split flag or the native core's current mode. */
    fun statusTunnelMode(sessionSplit: Boolean?): String =
        TunnelMode.forStatus(sessionSplit) { NativeCore.tunnelMode }

    /** Drop the first-use prompt — the decision has been made one way or another. */
    fun answerTunnelModePrompt(split: Boolean) {
        // The prompt is cleared and marked as asked whatever the answer. setRouteSplit runs only
        // when the answer differs from the current mode.
        _state.update { it.copy(tunnelModePromptRequired = false) }
        scope.launch { prefs.setTunnelModeAsked() }
        if (_state.value.routeSplit != split) setRouteSplit(split)
    }

    fun setRouteSplit(on: Boolean) {
        // The native core switches first, before the epoch bump and the state change.
        NativeCore.tunnelMode = TunnelMode.fromRouteSplit(on)
        // Invalidate before publishing the new value. Work launched below
        // compares its captured epoch against this bump and gives up once a
        // newer toggle has superseded it.
        val turn = splitRefresh.bump()
        _state.update { it.copy(routeSplit = on) }
        SplitRuntime.routeSplitEnabled = on
        if (on) {
            scope.launch {
                // If another toggle came in before this coroutine ran, nothing is persisted or
                // notified. For example, on at epoch 5 followed by off at epoch 6 makes this
                // coroutine see 6 ≠ 5 and stop.
                if (splitRefresh.currentEpoch() != turn) return@launch
                prefs.setRouteSplit(on)
                // Wait for the refresh to finish before notifying; a newer toggle
                // invalidates this turn through the epoch check.
                refreshSplitTables("split_toggle")
                if (splitRefresh.currentEpoch() != turn) return@launch
                onSplitToggled?.invoke()
            }
        } else {
            // Clear the applied routing right away, then persist the off state
            // unless a newer toggle has taken over.
            splitRefresh.clearImmediately { clearAppliedSplitRoutingLocked() }
            // When split is turned off, the listener is notified synchronously, after the applied
            // routing is cleared.
            onSplitToggled?.invoke()
            scope.launch {
                if (splitRefresh.currentEpoch() != turn) return@launch
                prefs.setRouteSplit(false)
            }
        }
    }

    /**
     * The user picked a split region. Only "DEFAULT" and known product
     * countries are accepted; anything else is ignored.
     */
    fun setSplitCountry(code: String) {
        // Any code other than "DEFAULT" or a known product country returns before any state
        // change.
        val normalizedCountry = SplitCountries.normalize(code)
        if (normalizedCountry != "DEFAULT" && !SplitCountries.isProduct(normalizedCountry)) return
        // Record the pick as the user's own choice.
        _state.update {
            it.copy(
                splitCountry = normalizedCountry,
                splitCountryResolved = normalizedCountry,
                splitGeoSource = "user",
                regionPickerRequired = false,
            )
        }
        // Notify only when assignSplitCountry did not take care of it and the
        // staged probe targets actually changed.
        val previousProbeTargets = SplitRuntime.serverProbeTargetsJson
        stageStoredProbeTargets(normalizedCountry, clearIfMissing = true)
        // When assignSplitCountry changed the country, its listener has already fired, so the
        // probe-target listener is notified only for a same-country pick whose staged targets
        // changed to a non-null value.
        val probeTargetsChanged = !assignSplitCountry(normalizedCountry) &&
            SplitRuntime.serverProbeTargetsJson != null &&
            previousProbeTargets != SplitRuntime.serverProbeTargetsJson
        if (probeTargetsChanged) onServerProbeTargetsChanged?.invoke()
        SplitRuntime.geoSource = "user"
        // Persisted as the user's choice. The stored profile's decoy settings are published before
        // the tables refresh for the new region.
        scope.launch {
            prefs.setSplitCountry(normalizedCountry, true)
            DecoyController.publishServerDecoy(SplitRefreshPlan.decoyArgument(SplitStore.loadProfile(normalizedCountry)))
            refreshSplitTables("region")
        }
    }

    /** Re-run the routing tables on demand. */
    fun requestSplitRefresh(reason: String) {
        // Fire-and-forget. The caller does not wait for the refresh.
        scope.launch {
            refreshSplitTables(reason)
        }
    }

    /**
     * Runs a split-table refresh under the session lock in the model's scope,
     * tracks the job while it runs and waits for it to finish.
     */
    suspend fun refreshSplitTables(reason: String = "start") {
        // The job belongs to the model's scope, not the caller's, so cancelling the caller leaves
        // the refresh running. The session tracks the job only while it runs.
        val job = scope.launch {
            splitRefresh.withLock {
                refreshSplitTablesJob(reason)
            }
        }
        splitRefresh.track(job)
        try {
            job.join()
        } catch (error: CancellationException) {
            // Swallow only the refresh job's own cancellation while the caller
            // is still active.
            if (!job.isCancelled || !coroutineContext.isActive) throw error
        } finally {
            splitRefresh.untrack(job)
        }
    }

    // Split routing on: refresh the routing tables for the resolved country.
    // Split routing off: only the decoy profile and/or the probe targets are refreshed.
    internal suspend fun refreshSplitTablesLocked(reason: String) {
        // The epoch and the state snapshot are taken once. Every later decision uses this
        // snapshot, and results are checked against this epoch before they are installed.
        val epochAtStart = splitRefresh.currentEpoch()
        val snapshot = _state.value
        val routingDue =
            SplitGate.shouldFetch(
                snapshot.routeSplit,
                SplitGate.FetchPurpose.ROUTING,
            )
        val decoyDue =
            SplitGate.shouldFetch(
                snapshot.routeSplit,
                SplitGate.FetchPurpose.DECOY,
                snapshot.decoyTraffic,
            )

        if (routingDue) {
            // Nothing happens while the region picker is pending or no country is resolved.
            if (snapshot.regionPickerRequired) return
            val country = snapshot.splitCountryResolved
            if (country.isBlank()) return

            var result =
                SplitDownloader.loadCached(country, snapshot.language)
            val lastAttempt = SplitStore.loadAttempt(country)
            val attemptedAtMs = System.currentTimeMillis()
            val ipNeeded = SplitCountries.needsIpTable(country)
            val ipCached = !SplitStore.loadIpText(country).isNullOrBlank()
            // Whether a download is due depends on the cached profile, whether this country needs
            // an IP table and has one, and the time and outcome of the last attempt. When none is
            // due, the cached result is handed on unchanged.
            if (!SplitRefreshPlan.routingDue(
                    profile = result.profile,
                    needsIpTable = ipNeeded,
                    hasIpTable = ipCached,
                    lastAttemptMs = lastAttempt.atMs,
                    lastOk = lastAttempt.ok,
                    nowMs = attemptedAtMs,
                )
            ) {
                Log.i(
                    "SplitDownloader",
                    "split_profile_fetch result=skipped version=${result.profile?.version ?: 0} country=$country reason=$reason",
                )
                acceptSplitDownload(
                    epochAtStart,
                    result,
                    snapshot.splitCountry,
                    country,
                    snapshot.splitGeoSource,
                )
                return
            }

            // splitBusy covers only the download and is reset in finally.
            _state.update {
                it.copy(splitBusy = true)
            }

            try {
                val language = _state.value.language
                var downloadFailed = false
                try {
                    result =
                        SplitDownloader.downloadAndCache(
                            api,
                            country,
                            language,
                        )
                } catch (t: Throwable) {
                    // Fall back to whatever is cached; report the error only when nothing is.
                    val loaded =
                        SplitDownloader.loadCached(country, language)
                    // A cached profile or IP count is used as is. Only when neither exists does
                    // the status carry the error. For example, a failure with message "timeout"
                    // and an empty cache gives profileErr "timeout" and a formatted status line.
                    result =
                        if (loaded.status.hasProfile || loaded.status.ipCount != null) {
                            loaded
                        } else {
                            val failedStatus =
                                loaded.status.copy(
                                    profileErr = t.message ?: "download failed",
                                )
                            loaded.copy(
                                message = SplitStatusLine.format(language, failedStatus),
                                status = failedStatus,
                            )
                        }
                    downloadFailed = true
                }
                val attemptOk =
                    SplitRefreshPlan.routingAttemptOk(
                        downloadFailed,
                        result.status.profileErr,
                        result.status.ipErr,
                    )
                // The attempt is stored only when SplitRefreshPlan allows recording for the
                // routing fetch kind. That stored attempt is what routingDue checks next time.
                if (SplitRefreshPlan.recordSharedAttempt(ProfileFetchKind.ROUTING)) {
                    SplitStore.saveAttempt(country, System.currentTimeMillis(), attemptOk)
                }
                Log.i(
                    "SplitDownloader",
                    "split_profile_fetch result=${if (attemptOk) "ok" else "fail"} version=${result.profile?.version ?: 0} country=$country reason=$reason",
                )
                acceptSplitDownload(
                    epochAtStart,
                    result,
                    snapshot.splitCountry,
                    country,
                    snapshot.splitGeoSource,
                )
            } finally {
                _state.update {
                    it.copy(splitBusy = false)
                }
            }
            return
        }

        // Reached only when routing tables are not due. Any applied routing is cleared, and then
        // the decoy profile and probe targets are each considered.
        clearAppliedSplitRoutingLocked()
        val countryResolved = snapshot.splitCountryResolved
        val canFetchRouting =
            !snapshot.regionPickerRequired &&
                countryResolved.isNotBlank()
        if (decoyDue && canFetchRouting) {
            val decoyApplied =
                refreshDecoyProfileOnly(
                    epochAtStart = epochAtStart,
                    reason = reason,
                )
            // Probe targets are fetched on their own only when the decoy step made no network
            // fetch and the refresh reason allows it in global mode.
            if (!decoyApplied && ServerProbeTargets.fetchInGlobalMode(reason)) {
                refreshProbeTargetsOnly(
                    epochAtStart = epochAtStart,
                    reason = reason,
                )
            }
            return
        }
        if (
            canFetchRouting &&
            ServerProbeTargets.fetchInGlobalMode(reason)
        ) {
            refreshProbeTargetsOnly(
                epochAtStart = epochAtStart,
                reason = reason,
            )
            return
        }
        // The skip is logged only when no decoy was due either.
        if (!decoyDue) {
            Log.i(
                "SplitDownloader",
                "split_profile_fetch result=skipped reason=global mode=$reason",
            )
        }
    }

    private fun acceptSplitDownload(
        epochAtStart: Long,
        result: SplitDownloadResult,
        splitCountry: String,
        splitCountryResolved: String,
        splitGeoSource: String,
    ) {
        // switchNow comes from the current state, not the snapshot. The session's accept uses the
        // start epoch and either installs the result with the snapshot's country fields or clears
        // the applied routing.
        splitRefresh.accept(
            switchNow = _state.value.routeSplit,
            epochAtStart = epochAtStart,
            payload = result,
            install = { applySplitDownload(it, splitCountry, splitCountryResolved, splitGeoSource) },
            clear = { clearAppliedSplitRoutingLocked() },
        )
    }

    /**
     * Returns true whenever a network fetch was made, even if its result was then dropped as
     * stale. Returns false when skipped, so the caller may still fetch probe targets.
     */
    private suspend fun refreshDecoyProfileOnly(
        epochAtStart: Long,
        reason: String,
    ): Boolean {
        val snapshot = _state.value
        if (snapshot.regionPickerRequired) return false
        val country = snapshot.splitCountryResolved
        if (country.isBlank()) return false

        val cached = SplitDownloader.loadCached(country, snapshot.language)
        val lastAttempt = SplitStore.loadDecoyAttempt(country)
        val nowMs = System.currentTimeMillis()
        if (!SplitRefreshPlan.decoyDue(cached.profile, lastAttempt.atMs, lastAttempt.ok, nowMs)) {
            Log.i(
                "SplitDownloader",
                "split_profile_fetch result=skipped version=${cached.profile?.version ?: 0} country=$country reason=$reason purpose=decoy",
            )
            // Stale work publishes nothing. Otherwise the cached decoy settings and stored probe
            // targets are published, even though no fetch took place.
            if (splitRefresh.currentEpoch() != epochAtStart) {
                return false
            }
            publishDecoy(cached.profile)
            publishStoredProbeTargets(country)
            return false
        }

        val fetched =
            SplitDownloader.fetchProfileForDecoy(
                api = api,
                country = country,
                decoyOn = true,
            )
        // Results are dropped without being published when a toggle or a region change happened
        // during the fetch.
        if (splitRefresh.currentEpoch() != epochAtStart) return true
        if (_state.value.splitCountryResolved != country) return true

        // A failed fetch falls back to the cached profile. The attempt counts as ok only with no
        // fetch error and some profile, and that outcome is what decoyDue checks next time.
        val profile = fetched?.profile ?: cached.profile
        val ok = fetched?.error == null && profile != null
        SplitStore.saveDecoyAttempt(country, System.currentTimeMillis(), ok)
        Log.i(
            "SplitDownloader",
            "split_profile_fetch result=${if (ok) "ok" else "fail"} version=${profile?.version ?: 0} country=$country reason=$reason purpose=decoy",
        )
        publishDecoy(profile)
        publishStoredProbeTargets(country)
        return true
    }

    private suspend fun refreshProbeTargetsOnly(
        epochAtStart: Long,
        reason: String,
    ) {
        val snapshot = _state.value
        if (snapshot.regionPickerRequired) return
        val country = snapshot.splitCountryResolved
        if (country.isBlank()) return

        // The result is dropped if the epoch changed, the region changed or split routing was
        // turned on during the fetch. Otherwise the stored targets for the country are published.
        val fetched = SplitDownloader.fetchProbeTargets(api, country)
        if (splitRefresh.currentEpoch() != epochAtStart) return
        if (_state.value.splitCountryResolved != country) return
        if (_state.value.routeSplit) return

        publishStoredProbeTargets(country)
        Log.i(
            "SplitDownloader",
            "split_profile_fetch result=${if (fetched.error == null) "ok" else "fail"} version=${fetched.probeVersion} country=$country reason=$reason purpose=probe",
        )
    }

    // Hands the decoy settings derived from the profile to the decoy controller.
    private fun publishDecoy(profile: CachedSplitProfile?) {
        // A null profile is passed through SplitRefreshPlan.decoyArgument like any other.
        DecoyController.publishServerDecoy(SplitRefreshPlan.decoyArgument(profile))
    }

    internal fun applySplitDownload(result: SplitDownloadResult, picker: String, resolved: String, source: String) {
        // Decoy settings are published first, whether or not routes get installed.
        publishDecoy(result.profile)
        val routeSplit = _state.value.routeSplit
        // When the plan says not to install routes, routing is cleared and only the probe targets
        // and country fields are updated.
        if (!ServerProbeTargets.plan(routeSplit, result.profile).installRoutes) {
            clearAppliedSplitRoutingLocked()
            publishStoredProbeTargets(resolved)
            _state.update { it.copy(splitCountry = picker, splitCountryResolved = resolved, splitGeoSource = source) }
            return
        }
        val sameCountry = SplitRuntime.country == resolved
        // A new country needs its stored probe targets staged before the country switch.
        if (!sameCountry) stageStoredProbeTargets(resolved, true)
        SplitRuntime.routeSplitEnabled = true
        assignSplitCountry(resolved)
        if (sameCountry) publishStoredProbeTargets(resolved)
        SplitRuntime.geoSource = source
        // Split may have been turned off since the download started. In that case the routing is
        // cleared instead of installed.
        if (!_state.value.routeSplit) {
            clearAppliedSplitRoutingLocked()
            return
        }
        DnsRuntime.splitEnabled = true
        SplitRuntime.cidrs = result.ip?.cidrs ?: emptyList()
        SplitRuntime.profileName = result.profile?.name ?: ""
        // Only rules whose kind is "dns", ignoring case, count as DNS rules.
        val dnsRules = result.profile?.rules?.filter { it.kind.equals("dns", ignoreCase = true) } ?: emptyList()
        SplitRuntime.dnsRuleCount = dnsRules.size
        SplitRuntime.dnsRules = dnsRules
        SplitRuntime.profileVersion = result.profile?.version ?: 0
        val profile = result.profile
        val rulesCountry = DomainClassProfile.rulesCountry(profile?.country, resolved)
        val ipRangesVersion = profile?.ipRangesVersion ?: 0L
        ForeignPriorityList.setServer(
            profile?.foreignPriority ?: emptyList(),
            profile?.foreignPriorityExceptions ?: emptyList(),
        )
        // The tunnel DNS list is comma-separated, with entries trimmed and blanks dropped. For
        // example, "a, ,b" becomes [a, b].
        LocalDnsSelection.setProfileTunnelDns(
            (profile?.tunnelDns ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        )
        SplitRuntime.ipRangesVersion = ipRangesVersion
        SplitRuntime.domainClassJson = DomainClassProfile.json(
            profile?.version ?: 0,
            profile?.sensitiveDomains ?: emptyList(),
            profile?.domesticCnamePatterns ?: emptyList(),
            profile?.neverDomesticRoots ?: emptyList(),
            profile?.rules ?: emptyList(),
            DomainClassProfile.chinaListActive(routeSplit, profile != null),
            rulesCountry,
            ipRangesVersion,
        )
        // The key joins country, profile version, DNS rule count, split flag, IP ranges version
        // and the CIDR list hash, so a change in any of them gives a different key.
        DnsRuntime.onRulesChanged(
            "$resolved:${profile?.version ?: 0}:${dnsRules.size}:$routeSplit:$ipRangesVersion:${SplitRuntime.cidrs.hashCode()}"
        )
        DnsRuntime.onRegion(resolved, ipRangesVersion)
        splitStatus = result.status
        val message = SplitStatusLine.format(_state.value.language, result.status)
        SplitRuntime.lastMessage = message
        _state.update {
            it.copy(
                splitCountry = picker,
                splitCountryResolved = resolved,
                splitGeoSource = source,
                splitMsg = message,
                splitCidrCount = result.ip?.cidrs?.size ?: 0,
                splitDnsCount = SplitRuntime.dnsRuleCount,
            )
        }
    }

    private suspend fun clearAppliedSplitRouting() {
        // The locking wrapper for callers that do not already hold splitRefresh.
        splitRefresh.withLock { clearAppliedSplitRoutingLocked() }
    }

    /** Caller must already hold [splitRefresh]. */
    internal fun clearAppliedSplitRoutingLocked() {
        // Returns when split routing is on in state, so a late clear cannot wipe routing that is
        // active. Otherwise the runtime rules, counts and DNS split flag are reset.
        if (state.value.routeSplit) return
        SplitRuntime.cidrs = emptyList()
        SplitRuntime.dnsRules = emptyList()
        SplitRuntime.dnsRuleCount = 0
        SplitRuntime.domainClassJson = null
        SplitRuntime.ipRangesVersion = 0L
        SplitRuntime.routeSplitEnabled = false
        DnsRuntime.splitEnabled = false
        _state.update {
            it.copy(
                splitCidrCount = 0,
                splitDnsCount = 0,
            )
        }
    }
    /**
     * Node hosts lose any ":port" suffix, for example "h.example:443" becomes "h.example". Blank
     * hosts are dropped, non-custom preset hosts are added, and toSet removes duplicates while
     * keeping first-seen order.
     */
    fun nodeBypassHosts(): List<String> =
        (state.value.nodes.mapNotNull { it.host?.substringBefore(':')?.trim().orEmpty() }.filter { it.isNotEmpty() } + DefaultServers.ALL.filter { !it.custom && it.host.isNotBlank() }.map { it.host }).toSet().toList()

    /**
     * The split status line is re-formatted and notifications are told only when the resolved
     * language really changed.
     */
    fun setLanguageOverride(code: String) {
        val override = AppLanguage.normalizeStored(code)
        val language = AppLanguage.resolve(override)
        val changed = NotificationLanguageWatch.uiLanguageChanged(_state.value.language, language)
        val splitMsg = if (changed) relocalizeSplit(language) else null
        _state.update {
            it.copy(
                languageOverride = override,
                language = language,
                splitMsg = splitMsg ?: it.splitMsg,
            )
        }
        if (changed) notifications.onLanguageChanged()
        // After saving, the legal document on screen is reloaded in the new language.
        scope.launch {
            prefs.setUiLang(override)
            val value = _state.value
            when (value.screen) {
                AppScreen.Privacy -> loadLegal(LegalKind.Privacy)
                AppScreen.Legal -> loadLegal(value.legalKind)
                else -> {}
            }
        }
    }

    fun onSystemLocaleChanged(locale: Locale) {
        // Ignored until bootstrap has applied the stored language. A null result from
        // afterSystemLocale means the shown language stays as it is.
        if (!localeReady) return
        val s = _state.value
        val language = NotificationLanguageWatch.afterSystemLocale(s.languageOverride, s.language, locale) ?: return
        _state.update {
            val splitMsg = relocalizeSplit(language) ?: it.splitMsg
            it.copy(language = language, splitMsg = splitMsg)
        }
        notifications.onLanguageChanged()
    }

    fun logout(disconnectFirst: suspend () -> Unit = {}) {
        // This teardown runs synchronously before the coroutine, so notifications, DNS and the
        // refresh loop stop even if the disconnect callback suspends for a long time.
        notifications.onLoggedOut()
        DnsRuntime.onLogout()
        resetRouterRoutesForLogout()
        nodeRefreshJob?.cancel()
        scope.launch {
            // A failed disconnect must not block the logout itself.
            runCatching { disconnectFirst() }
            val rememberUser = _state.value.rememberUser
            // The token is always cleared. The password is kept only when it is remembered, and
            // preferences keep the username only when rememberUser was set.
            secrets.clearToken()
            if (!_state.value.rememberPassword) {
                secrets.clearPassword()
            }
            prefs.clearSession(rememberUser)
            // Back to a fresh auth screen, keeping only the remembered login and local preferences.
            _state.update {
                // The new state keeps the remembered login name, the remember flags, the language,
                // and all split and decoy settings, including the last split message and counts.
                AppUiState(
                    screen = AppScreen.Auth,
                    username = if (rememberUser) it.username else "",
                    authUser = if (rememberUser) it.username else "",
                    rememberUser = it.rememberUser,
                    rememberPassword = it.rememberPassword,
                    languageOverride = it.languageOverride,
                    language = it.language,
                    routeSplit = it.routeSplit,
                    decoyTraffic = it.decoyTraffic,
                    splitCountry = it.splitCountry,
                    splitCountryResolved = it.splitCountryResolved,
                    splitGeoSource = it.splitGeoSource,
                    splitMsg = it.splitMsg,
                    splitCidrCount = it.splitCidrCount,
                    splitDnsCount = it.splitDnsCount,
                )
            }
        }
    }

    /**
     * Returns the launched job so callers can wait on it. The user falls back to the current
     * username, and a blank user or an empty password stops with acc.del_need.
     */
    fun deleteAccount(username: String, password: String, onDeleted: () -> Unit = {}): Job =
        scope.launch {
            val lang = _state.value.language
            val user = username.trim().ifBlank { _state.value.username }
            if (user.isBlank() || password.isEmpty()) {
                _state.update { it.copy(deleteMessage = lang.t("acc.del_need")) }
                return@launch
            }
            _state.update { it.copy(deleteBusy = true, deleteMessage = null) }
            try {
                api.deleteAccount(user, password)
                // Runs the same teardown as logout, except that the password is always cleared and
                // no username is kept.
                notifications.onLoggedOut()
                DnsRuntime.onLogout()
                resetRouterRoutesForLogout()
                secrets.clearToken()
                secrets.clearPassword()
                prefs.clearSession(false)
                // Nothing of the deleted account is kept, only local preferences.
                _state.update {
                    AppUiState(
                        screen = AppScreen.Auth,
                        languageOverride = it.languageOverride,
                        language = it.language,
                        routeSplit = it.routeSplit,
                        decoyTraffic = it.decoyTraffic,
                        splitCountry = it.splitCountry,
                        splitCountryResolved = it.splitCountryResolved,
                        splitGeoSource = it.splitGeoSource,
                    )
                }
                // Called only after the state has been reset, and only when the deletion
                // succeeded.
                onDeleted()
            } catch (e: Exception) {
                _state.update { it.copy(deleteMessage = localizeDeleteError(e, lang)) }
            } finally {
                _state.update { it.copy(deleteBusy = false) }
            }
        }

    fun changePassword(old: String, new: String, new2: String) {
            scope.launch {
                // The new password must be at least 6 characters and both entries must match
                // exactly.
                val tr = _state.value.language
                // Both checks run before passwordBusy is set, so a rejected input never shows the
                // busy state.
                if (new.length < 6) {
                    _state.update {
                        it.copy(
                            passwordMessage = tr.t("acc.pw_short"),
                        )
                    }
                    return@launch
                }
                if (new != new2) {
                    _state.update {
                        it.copy(
                            passwordMessage = tr.t("err.pass_mismatch"),
                        )
                    }
                    return@launch
                }
                _state.update { it.copy(passwordBusy = true, passwordMessage = null) }
                try {
                    api.changePassword(old, new)
                    // Keep saved login password in sync.
                    if (_state.value.rememberPassword) secrets.savePassword(new)
                    _state.update { it.copy(passwordMessage = tr.t("acc.pw_ok")) }
                } catch (e: Exception) {
                    // The saved password and the success message change only after the server
                    // accepts the change. A failure shows the localized error, or acc.pw_fail when
                    // that is blank.
                    val msg = localizeCloudError(e, tr).ifBlank { tr.t("acc.pw_fail") }
                    _state.update { it.copy(passwordMessage = msg) }
                } finally {
                    _state.update { it.copy(passwordBusy = false) }
                }
            }
        }

        fun clearError() {
            // Clears only the login error and the password message. Verification, account and
            // delete messages stay.
            _state.update { it.copy(errorText = null, passwordMessage = null) }
        }

        suspend fun persistTunnelKnobs(
            refreshMins: Long,
            idleSecs: Long,
            coverH3: Boolean,
            filterMcast: Boolean,
            filterDisc: Boolean,
            filterPriv: Boolean,
            filterLl: Boolean,
        ) {
            // The write runs on the IO dispatcher, and the caller suspends until it is done.
            withContext(Dispatchers.IO) {
                prefs.saveTunnelKnobs(
                    refreshMins,
                    idleSecs,
                    coverH3,
                    filterMcast,
                    filterDisc,
                    filterPriv,
                    filterLl,
                )
            }
        }

        private fun relocalizeSplit(lang: com.ellerel.app.i18n.AppLanguage): String? {
            // Returns null when no split status has been applied yet, and callers then keep their
            // current message.
            val splitStatus = splitStatus ?: return null
            return SplitStatusLine.format(
                lang,
                splitStatus,
            )
        }

        private fun localizeCloudError(e: Throwable, lang: com.ellerel.app.i18n.AppLanguage): String =
            localizeCloudError(e.message, lang)

        /**
         * A null or blank message becomes err.network. Any other text is trimmed and passed
         * through StatusCopy.localize, so the callers' ifBlank fallbacks apply only when that
         * returns blank.
         */
        private fun localizeCloudError(raw: String?, lang: com.ellerel.app.i18n.AppLanguage): String =
            raw?.trim().orEmpty().let { if (it.isEmpty()) lang.t("err.network") else StatusCopy.localize(it, lang) }

        private fun localizeDeleteError(e: Throwable, tr: com.ellerel.app.i18n.AppLanguage): String {
            val msg = e.message.orEmpty()
            val code = (e as? CloudException)?.httpCode ?: 0
            // Checked in order: 403 or a session-mismatch message, then 404 or user-not-found,
            // then 401 only together with an invalid-credentials message. For example, a 401 with
            // any other text falls through to the generic branch.
            return when {
                code == 403 || msg.contains("does not match session", ignoreCase = true) ->
                    tr.t("acc.del_mismatch")
                code == 404 || msg.contains("user not found", ignoreCase = true) ->
                    tr.t("acc.del_not_found")
                code == 401 && msg.contains("invalid credentials", ignoreCase = true) ->
                    tr.t("acc.del_bad_pw")
                else -> localizeCloudError(e, tr).ifBlank { tr.t("acc.del_fail") }
            }
        }

    public val effectiveVpnOk: Boolean
        get() = true
}
