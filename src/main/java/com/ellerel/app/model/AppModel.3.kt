package com.ellerel.app.model

import com.ellerel.app.cloud.AuthResult
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.cloud.CloudUser
import com.ellerel.app.cloud.PortalConfig
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException

class AppModel(
    private val scope: CoroutineScope,
    private val _state: MutableStateFlow<AppUiState>,
    private val secrets: SecretStore,
    private val prefs: PrefsStore,
    private val api: CloudApi = CloudApi(),
) {
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    private var bootstrapJob: Job? = null

    fun loginOrRegister() {
        scope.launch {
            val u = _state.value
            val userTrim = u.authUser.trim()
            if (userTrim.length < 2 || u.authPass.length < 4) {
                _state.update { it.copy(toast = u.language.t("err.need_fields")) }
                return@launch
            }
            if (u.authIsRegister) {
                val em = u.authEmail.trim()
                if (em.isEmpty() || !em.contains("@") || !em.contains(".")) {
                    _state.update { it.copy(toast = u.language.t("err.need_email")) }
                    return@launch
                }
                if (u.authPass != u.authPass2) {
                    _state.update { it.copy(toast = u.language.t("err.pass_mismatch")) }
                    return@launch
                }
            }
            _state.update { it.copy(authBusy = true, toast = null) }
            try {
                val password = u.authPass
                val email = u.authEmail.trim()
                val r = authAgainstPortal(userTrim, u.authPass, u.authIsRegister, email)
                applyAuth(r, password)
                routeAfterEntitlement()
                if (_state.value.screen != AppScreen.EmailVerify) {
                    refreshCloudAssets()
                }
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                val canOfflineLogin =
                    !u.authIsRegister &&
                        PortalConfig.isUnreachable(msg) &&
                        u.authPass.isNotEmpty()
                if (canOfflineLogin) {
                    // Portal unreachable: enter the app with the locally saved account.
                    secrets.savePassword(u.authPass)
                    prefs.saveAccount(userTrim, 0, u.rememberUser, true)
                    _state.update {
                        it.copy(
                            screen = AppScreen.App,
                            token = "",
                            csrf = "",
                            loggedIn = true,
                            accountUsername = userTrim,
                            toast = null,
                            offlineMode = true,
                            authBusy = false,
                            portalNotice = u.language.t("err.portal_offline"),
                        )
                    }
                    notifications.onLoggedIn()
                    refreshFallbackDnsTable()
                } else {
                    _state.update {
                        it.copy(
                            toast = localizeCloudError(e, u.language),
                            loggedIn = false,
                            authBusy = false,
                        )
                    }
                }
            } finally {
                _state.update { it.copy(authBusy = false) }
            }
        }
    }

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
        bootstrap()
        bootstrapJob?.join()
    }

    suspend fun refreshRouterAccount(): CloudUser {
        val me = api.me()
        applyUser(me)
        return me
    }

    private fun resetRouterRoutesForLogout() {
        if (!FeatureFlags.mifiEnabled) return
        scope.launch(Dispatchers.IO) {
        }
    }

}
