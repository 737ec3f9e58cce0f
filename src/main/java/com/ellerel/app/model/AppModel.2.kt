package com.ellerel.app.model

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.cloud.LegalPortal
import com.ellerel.app.cloud.PortalConfig
import com.ellerel.app.cloud.PrivacyDoc
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(
    private val prefs: PrefsStore,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    internal val _state: MutableStateFlow<AppUiState>,
    private val api: CloudApi,
    private val notifications: NotificationCenter,
    ) {
    @Volatile
    private var _cloudUrl: String = ""

    private suspend fun loadLegal(kind: LegalKind) {
        val lang = _state.value.language
        // A blank cloud URL falls back to the built-in portal base, so both outcomes below have a
        // browser link.
        val apiBase = PortalConfig.sanitize(_cloudUrl.ifBlank { "https://www.cloud-portal.example" })
        // This also clears the failed flag, so a retry does not keep showing the earlier failure
        // while it loads.
        markLegalLoading(kind, true)
        try {
            val doc = when (kind) {
                LegalKind.Privacy -> api.privacy(lang.portalLang)
                LegalKind.Terms -> api.terms(lang.portalLang)
            }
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

    private fun markLegalLoading(kind: LegalKind, loading: Boolean) {
        _state.update { st ->
            when (kind) {
                LegalKind.Privacy -> st.copy(privacyLoading = loading, privacyLoadFailed = false)
                LegalKind.Terms -> st.copy(termsLoading = loading, termsLoadFailed = false)
            }
        }
    }

    /**
     * On failure the summary and body are blanked, so text from an earlier successful load is not
     * kept; a blank title falls back to the localized label. Only Privacy records a version.
     */
    private fun applyLegalDoc(kind: LegalKind, doc: PrivacyDoc, url: String, loadFailed: Boolean) {
        _state.update { st ->
            when (kind) {
                LegalKind.Privacy -> {
                    val newVersion = doc.version
                    st.copy(
                        privacyTitle = doc.title.ifBlank { st.language.t("auth.privacy") },
                        privacySummary = if (loadFailed) "" else doc.summary,
                        privacyBody = if (loadFailed) "" else doc.body.ifBlank { doc.summary },
                        privacyVersion = newVersion,
                        privacyUrl = url,
                        privacyLoading = false,
                        privacyLoadFailed = loadFailed,
                    )
                }
                LegalKind.Terms -> st.copy(
                    termsTitle = doc.title.ifBlank { st.language.t("auth.terms") },
                    termsSummary = if (loadFailed) "" else doc.summary,
                    termsBody = if (loadFailed) "" else doc.body.ifBlank { doc.summary },
                    termsUrl = url,
                    termsLoading = false,
                    termsLoadFailed = loadFailed,
                )
            }
        }
    }

    fun setPrivacyAgreed(v: Boolean) {
        _state.update { it.copy(privacyAgreed = v) }
    }

    fun acceptPrivacy() {
        scope.launch {
            val st = _state.value
            // The agreement is read when the coroutine runs, not when acceptPrivacy is called;
            // nothing is saved unless it is set.
            if (!st.privacyAgreed) return@launch
            // A blank version is stored as "offline", so an accepted privacy version is never
            // saved empty.
            prefs.setPrivacyVersion(st.privacyVersion.ifBlank { "offline" })
            routeAfterPrivacy()
        }
    }

    private suspend fun routeAfterPrivacy() {
        // The local session is restored before the screen changes, so the target screen already
        // sees loggedIn. Onboarding runs in its own coroutine and does not hold up routing.
        if (canEnterWithoutFreshLogin()) {
            restoreLocalSession()
            routeAfterEntitlement()
            scope.launch { afterschoolOnboarding() }
        } else {
            _state.update { it.copy(screen = AppScreen.Auth, loggedIn = false) }
        }
    }

    // A saved user and password plus a token or cached nodes are enough to skip the login screen.
    private suspend fun canEnterWithoutFreshLogin(): Boolean {
        val saved = prefs.snapshot()
        if (saved.username.trim().isEmpty()) return false
        if (secrets.password().isEmpty()) return false
        return secrets.token().isNotEmpty() || saved.nodesCacheJson.isNotBlank() || _state.value.nodes.isNotEmpty()
    }

    private fun restoreLocalSession() {
        val st = _state.value
        // If no username is stored, the name typed on the auth form is used.
        val name = st.username.ifBlank { st.authUser }
        _state.update {
            it.copy(
                loggedIn = true,
                username = name,
                vpnOk = it.vpnOk || it.nodes.isNotEmpty() || true,
            )
        }
        notifications.onLoggedIn()
    }

    private fun routeAfterEntitlement() {
        // A pending email verification takes precedence over the main screen.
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
     * A null argument keeps the current value. Changing user, password or email clears errorText;
     * changing only pass2, verifyCode or the flags keeps it.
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

}
