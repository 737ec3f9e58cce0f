package com.ellerel.app.model

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppModel(
    private val prefs: PrefsStore,
    private val secrets: SecretStore,
    private val api: CloudApi,
) {
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    val notifications = NotificationCenter(prefs = prefs)

    private suspend fun trySilentRelogin(): Boolean {
        val snap = prefs.snapshot()
        val username = snap.username.trim()
        val password = secrets.password()
        // With no stored username or password, no login request is made.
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
        // Skips if a refresh is already running. The finally block always clears the flag.
        if (_state.value.accountBusy) return
        _state.update { it.copy(accountBusy = true, error = "") }
        try {
            if (secrets.token().isEmpty()) {
                if (!trySilentRelogin()) throw CloudException("err.session_expired")
            }
            val u = try {
                api.me()
            } catch (e: CloudException) {
                // Only a 401 triggers a silent re-login. Other server errors go straight to the
                // error state.
                if (e.httpCode != 401) throw e
                if (trySilentRelogin()) {
                    // Retried once. A second failure propagates to the error handler.
                    api.me()
                } else {
                    throw e
                }
            }
            applyUser(u)
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine still stops instead of the cancellation
            // showing up as a user-facing error.
            if (e is CancellationException) throw e
            _state.update { it.copy(error = localizeCloudError(e, it.language)) }
        } finally {
            _state.update { it.copy(accountBusy = false) }
        }
    }

    private suspend fun softRefreshMe() {
        refreshAccount()
    }

}
