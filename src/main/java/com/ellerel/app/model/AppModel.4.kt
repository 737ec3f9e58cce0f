package com.ellerel.app.model

import android.app.Application
import com.ellerel.app.cloud.AuthResult
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.CloudUser
import com.ellerel.app.cloud.NodeCatalog
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.share.RouterNodeRouting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(app: Application, private val scope: CoroutineScope) {
    private var nodeRefreshJob: Job? = null

    private val prefs = PrefsStore(app)
    private val secrets = SecretStore(app)

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state

    /**
     * Built once from the initial apiBase. Later state changes do not reach this client.
     */
    private val api: CloudApi = CloudApi(_state.value.apiBase)

    private val notifications = NotificationCenter(app)

    /**
     * 路由器登出：清本机会话，**不**聚焦、**不**拉起全隧道、**不**自动连接隧道。
     */
    suspend fun logoutForRouter() {
        notifications.onLoggedOut()
        DnsRuntime.onLogout()
        resetRouterRoutesForLogout()
        nodeRefreshJob?.cancel()
        RouterNodeRouting.updateCatalog(emptyList())
        secrets.clearSession()
        prefs.clearSession(keepRememberedUser = false)
        // State is rebuilt from defaults. Only language and route-split settings survive logout;
        // nodes, selection and remember flags reset.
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
        awaitBootstrap()
        // Remember flags are forced on before login so that applyAuth, which reads them from
        // state, saves both the account and the password.
        prefs.setRemember(rememberUser = true, rememberPassword = true)
        _state.update {
            it.copy(rememberUser = true, rememberPassword = true)
        }
        val result = api.login(username, password)
        applyAuth(result, password)
        val detail = api.nodesDetailed()
        // Auth has already been applied at this point, so a node-list error throws while the
        // session stays logged in.
        if (detail.error.isNotBlank()) throw CloudException(detail.error)
        RouterNodeRouting.updateCatalog(detail.nodes)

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
                nodeLoadError = "",
                selectedServerId = sid,
            )
        }
        prefs.saveNodesCache(detail.nodes)
        prefs.setLastServerId(sid)
        return selected
    }

    private suspend fun applyAuth(r: AuthResult, passToSave: String) {
        secrets.saveToken(r.token)
        val cur = _state.value
        prefs.setRemember(cur.rememberUser, cur.rememberPassword)
        if (cur.rememberUser) {
            prefs.saveAccount(
                username = r.user.username,
                userId = r.user.id,
                remember = true,
                vpnEnabled = r.user.vpnOk == true,
            )
        }
        if (cur.rememberPassword) {
            secrets.savePassword(passToSave)
        } else {
            secrets.clearPassword()
        }
        applyUser(r.user, r.needsEmailVerification)
        _state.update {
            it.copy(
                loggedIn = true,
                authPassword = "",
                authPasswordConfirm = "",
                pendingVerifyEmail =
                    it.pendingVerifyEmail.ifBlank { r.user.email ?: it.authEmail },
                verifyCode = "",
            )
        }
        notifications.onLoggedIn()
    }

    private fun applyUser(u: CloudUser, needsVerification: Boolean? = null) {
        // An explicit argument wins over the user's own flag, and a null flag counts as false.
        val nev = needsVerification ?: (u.needsEmailVerification == true)
        // Null or unknown fields keep the previous values, and the known flags never go back to
        // false. subStatus is the exception: null clears it.
        _state.update { st ->
            st.copy(
                username = u.username,
                userId = u.id,
                vpnOk = u.vpnOk ?: st.vpnOk,
                unlimited = u.exclusive == true,
                trafficQuotaBytes = if (u.quotaKnown) u.trafficQuotaBytes else st.trafficQuotaBytes,
                usedTotalBytes = if (u.usedKnown) u.usedTotalBytes else st.usedTotalBytes,
                quotaKnown = u.quotaKnown || st.quotaKnown,
                usedKnown = u.usedKnown || st.usedKnown,
                planName = u.planName ?: st.planName,
                subStatus = u.subStatus ?: "",
                subExpiresAt = u.subExpiresAt ?: st.subExpiresAt,
                needsEmailVerification = nev,
                authError = "",
            )
        }
        // Launched without waiting, so it reads rememberUser when it runs, not when applyUser was
        // called.
        scope.launch {
            prefs.saveAccount(u.username, u.id, _state.value.rememberUser, u.vpnOk == true)
        }
    }

}
