package com.ellerel.app.model

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.dns.DnsRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the app's UI state and runs session actions on the given scope; the UI only reads it
 * through the read-only state flow.
 */
class AppModel(
    private val prefs: PrefsStore,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    private val api: CloudApi,
    val notifications: NotificationCenter,
) {
    private var nodeRefreshJob: Job? = null
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state

    /**
     * Notifications, DNS, router routes and the node refresh are torn down right away, before the
     * disconnect in the coroutine has finished.
     */
    fun logout(disconnectFirst: suspend () -> Unit) {
        notifications.onLoggedOut()
        DnsRuntime.onLogout()
        resetRouterRoutesForLogout()
        nodeRefreshJob?.cancel()
        scope.launch {
            // A failed disconnect must not block the logout itself.
            runCatching { disconnectFirst() }
            // Read before the session is cleared so the stored prefs and the new state agree on
            // keeping the username.
            val rememberUser = _state.value.rememberUser
            secrets.clearToken()
            // The saved password survives logout only when the user chose to remember it.
            if (!_state.value.rememberPassword) {
                secrets.clearPassword()
            }
            prefs.clearSession(rememberUser)
            // Back to a fresh auth screen, keeping only the remembered login and local preferences.
            _state.update {
                AppUiState(
                    screen = AppScreen.Auth,
                    username = if (rememberUser) it.username else "",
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

    fun deleteAccount(username: String, password: String, onDeleted: () -> Unit = {}) {
        scope.launch {
            val lang = _state.value.language
            // A blank username falls back to the logged-in user; the password is not trimmed.
            val user = username.trim().ifBlank { _state.value.username }
            if (user.isBlank() || password.isEmpty()) {
                _state.update { it.copy(accountDeleteError = lang.t("acc.del_need")) }
                return@launch
            }
            _state.update { it.copy(accountDeleteBusy = true, accountDeleteError = null) }
            try {
                // If the server call throws, nothing local is cleared and the session stays as it
                // was.
                api.deleteAccount(user, password)
                notifications.onLoggedOut()
                DnsRuntime.onLogout()
                resetRouterRoutesForLogout()
                secrets.clearToken()
                secrets.clearPassword()
                // False here: no username is remembered for a deleted account.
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
                // Runs only after local data and state are cleared.
                onDeleted()
            } catch (e: Exception) {
                _state.update { it.copy(accountDeleteError = localizeDeleteError(e, lang)) }
            } finally {
                // Also runs after success, so the busy flag is reset on the fresh state too.
                _state.update { it.copy(accountDeleteBusy = false) }
            }
        }
    }
}
