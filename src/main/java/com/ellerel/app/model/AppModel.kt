package com.ellerel.app.model

import android.app.Application
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.cloud.NodeCatalog
import com.ellerel.app.core.NodeProbeQuality
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.mifi.RouterNodeRefreshGate
import com.ellerel.app.share.RouterNodeRouting
import com.ellerel.app.split.SplitRefreshSession
import com.ellerel.app.split.SplitStatusParts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel of the phone app. Boot state machine:
 *   Boot → Privacy (until a privacy version is accepted) → onward routing
 */
class AppModel(private val app: Application, private val prefs: PrefsStore, private val secrets: SecretStore, private val scope: CoroutineScope) {

    private val _state: MutableStateFlow<AppUiState> = MutableStateFlow(AppUiState())

    /** Latest probe quality result by node id. */
    private var qualities: Map<String, NodeProbeQuality> = emptyMap()

    private var splitStatus: SplitStatusParts? = null

    private var onSplitToggled: (() -> Unit)? = null

    private var onSplitCountryChanged: (() -> Unit)? = null

    private val splitRefresh: SplitRefreshSession = SplitRefreshSession()
    private var nodeRefreshJob: Job? = null

    private var onServerProbeTargetsChanged: (() -> Unit)? = null

    @Volatile
    private var certPinRefreshAt: Long = 0L

    /**
     * Cloud API client. The backend URL and the token are read on each use, so later changes
     * to [_cloudUrl] or the stored token take effect without rebuilding it.
     */
    private val api: CloudApi = CloudApi({ _cloudUrl }, { secrets.token() })

    /**
     * Notifications run only while a token is stored and the state is logged in. The language is
     * read fresh on each use.
     */
    val notifications: NotificationCenter = NotificationCenter(
        api,
        scope,
        { secrets.token().isNotEmpty() && _state.value.isLoggedIn },
        { _state.value.language },
        { trySilentRelogin() }
    )
    private val nodeFailureRefresh: RouterNodeRefreshGate = RouterNodeRefreshGate()

    /** Backend base URL; replaced by the saved value at startup. */
    @Volatile
    private var _cloudUrl: String = "https://www.cloud-backend.example"
    private var bootstrapJob: Job? = null
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /** Set once the stored UI language has been applied to the state. */
    private var localeReady: Boolean = false
    fun setNotificationsForeground(foreground: Boolean) {
        notifications.setForeground(foreground)
    }

    /**
     * Boot entry. Applies the stored UI language, the saved backend URL, split settings and the
     * cached node catalog, then either continues past the privacy step (a privacy version was
     * already accepted) or shows the privacy screen and loads its document.
     */
    fun bootstrap() {
        // Only the first call starts the boot sequence. The job reference is never cleared here,
        // so later calls do nothing, even after the job has finished.
        if (bootstrapJob != null) return
        bootstrapJob = scope.launch {
            val savedIn: PrefsStore.Saved = prefs.snapshot()
            val uiLang: String = AppLanguage.normalizeStored(savedIn.uiLang)
            // The normalized language is written back only when it differs, so a valid stored
            // value causes no write.
            if (!uiLang.equals(savedIn.uiLang)) prefs.setUiLang(uiLang)
            val boot: AppLanguage = AppLanguage.resolve(uiLang)
            while (true) {
                val cur1: AppUiState = _state.value
                // This is a compare-and-set retry loop. It only changes the named fields, and it
                // retries if another coroutine updated the state in between, so that update is not
                // overwritten.
                if (!_state.compareAndSet(
                        cur1,
                        cur1.copy(
                            screen = AppScreen.Boot,
                            status = boot.t("boot.starting"),
                            uiLang = uiLang,
                            language = boot
                        )
                    )
                ) continue
                break
            }
            // This is set only after the stored language is in the state.
            localeReady = true
            val saved: PrefsStore.Saved = savedIn
            // The API client reads this field on each request. Requests made after this point use
            // the saved URL, while earlier ones use the default.
            _cloudUrl = saved.cloudUrl
            bootstrapSplit(saved)
            refreshFallbackDnsTable()
            // Force the void-VPN setting off while the feature flag is disabled.
            if (!FeatureFlags.voidVpnEnabled) prefs.setVoidVpn(false)
            val nodes: List<CloudNode> = prefs.parseNodesCache(saved.nodesCacheJson)
            RouterNodeRouting.updateCatalog(nodes)
            while (true) {
                val cur: AppUiState = _state.value
                if (!_state.compareAndSet(
                        cur,
                        cur.copy(
                            email = savedIn.username,
                            userId = savedIn.userId,
                            connected = saved.lastVpnOk || !nodes.isEmpty(),
                            loginEmail = if (savedIn.rememberUser) savedIn.username else "",
                            remember = savedIn.rememberUser,
                            rememberPassword = savedIn.rememberPassword,
                            nodes = nodes,
                            selectedId = NodeCatalog.normalizeSelection(savedIn.lastServerId),
                            directHost = saved.host,
                            directPin = saved.pin,
                            directSni = saved.sni,
                            directFakeChB64 = saved.fakeChB64
                        )
                    )
                ) continue
                break
            }
            // A stored "sg" or "kr" selection is replaced by "auto".
            if (savedIn.lastServerId == "sg" || savedIn.lastServerId == "kr") {
                // Only the stored preference is rewritten to "auto". The state's selection comes
                // from normalizeSelection above.
                prefs.setLastServerId("auto")
            }
            // A non-empty stored privacy version counts as accepted. An empty one leads to the
            // privacy screen.
            if (saved.privacyVersion.isNotEmpty()) {
                // Privacy already accepted.
                routeAfterPrivacy()
                return@launch
            }
            while (true) {
                val cur2: AppUiState = _state.value
                if (_state.compareAndSet(
                        cur2,
                        cur2.copy(screen = AppScreen.Privacy, assetsReady = true)
                    )
                ) break
            }
            loadLegal(LegalKind.Privacy)
        }
    }

    // ── On-demand legal documents ───────────────────────────────────────────

    /** Reload the legal document, by default the one for the current legal-page type. */
    fun retryLegal(kind: LegalKind = _state.value.legalKind) {
        // The default kind is read from the state at call time.
        scope.launch { loadLegal(kind) }
    }

    /** Open the legal document page and load the document. */
    fun openLegal(kind: LegalKind) {
        // The origin comes from a snapshot taken before the update loop. Only the screen fields
        // are rewritten inside the loop.
        val cur: AppUiState = _state.value
        // If the legal page is already showing, the earlier return target is kept. Opening one
        // document from another then still returns to the page that opened the first.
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
        scope.launch { loadLegal(kind) }
    }

    /** Close the legal page: return to the page that opened it, or to App if that was Legal or Boot. */
    fun closeLegal() {
        val cur: AppUiState = _state.value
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
}
