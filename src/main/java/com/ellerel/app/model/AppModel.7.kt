package com.ellerel.app.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.share.RouterNodeRouting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppModel(application: Application) : AndroidViewModel(application) {
    private val prefs = PrefsStore(application)
    private val secrets = SecretStore(application)
    private val _state = MutableStateFlow(
        AppUiState(
            homeUxMode = HomeUxMode.CLASSIC,
            reachProfile = null,
            useRouterRealIp = false,
            socksPort = AppConfig.LOCAL_SOCKS_PORT,
            httpPort = AppConfig.LOCAL_HTTP_PORT,
        ),
    )
    val state: StateFlow<AppUiState> = _state

    private val api = CloudApi(prefs)
    /**
     * The language is read through a lambda, so the importer always sees the current language
     * rather than the one at construction.
     */
    private val yamlImporter = YamlImportManager(
        application,
        prefs,
        _state,
        { _state.value.language },
        { url -> api.importSubscription(url) },
    )

    suspend fun refreshNodes() {
        _state.update { it.copy(uiBusy = true) }
        try {
            // A silent relogin may fill the token, so the token is checked again afterwards.
            if (secrets.token().isEmpty()) {
                trySilentRelogin()
            }
            if (secrets.token().isEmpty()) {
                // Guests keep any nodes already shown; the hint appears only when the list is
                // empty.
                if (_state.value.nodes.isEmpty()) {
                    _state.update {
                        it.copy(
                            message = _state.value.language.t("err.nodes_guest"),
                        )
                    }
                }
                return
            }
            val result = api.nodesDetailed()
            if (result.error.isNotBlank()) {
                throw CloudException(result.error)
            }
            // The routing catalog gets every result, even an empty one, before the cache rule
            // below is applied.
            RouterNodeRouting.updateCatalog(result.nodes)
            // Without MiFi support an empty list does not overwrite the cache.
            if (FeatureFlags.mifiEnabled || result.nodes.isNotEmpty()) {
                prefs.saveNodesCache(result.nodes)
            }
            if (result.nodes.isEmpty()) {
                val lang = _state.value.language
                val emptyMsg =
                    when {
                        // A server message takes priority over the reason codes.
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
                            message = emptyMsg,
                        )
                    }
                } else if (_state.value.nodes.isEmpty()) {
                    _state.update {
                        it.copy(
                            message = emptyMsg,
                        )
                    }
                } else {
                    _state.update {
                        it.copy(
                            message = lang.t("err.nodes_cloud_empty"),
                        )
                    }
                }
            } else {
                _state.update {
                    it.copy(
                        approxLocation = null,
                        loggedIn = true,
                        nodes = result.nodes,
                        message = "",
                    )
                }
                prefs.saveNodesCache(result.nodes)
                // The account is stored as logged in only after a non-empty node list arrives.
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
            val msg = e.message.orEmpty()
            val lang = _state.value.language
            // Counts as an expired session only for a CloudException: HTTP 401, the
            // session-expired key, or that server text in the message.
            val sessionExpired =
                e is CloudException &&
                    (e.httpCode == 401 ||
                        msg == "err.session_expired" ||
                        msg.contains("\u767b\u5f55\u5df2\u5931\u6548"))
            when {
                // trySilentRelogin is only attempted when the session expired, because &&
                // short-circuits; on success the fetch is retried.
                sessionExpired && trySilentRelogin() -> {
                    refreshNodesAfterRelogin()
                }
                // Nodes already shown stay in place; only the message changes.
                sessionExpired && _state.value.nodes.isNotEmpty() -> {
                    _state.update {
                        it.copy(
                            message = lang.t("err.nodes_expired_cache"),
                        )
                    }
                }
                _state.value.nodes.isNotEmpty() -> {
                    _state.update {
                        it.copy(
                            message = lang.t("err.nodes_refresh_cache"),
                        )
                    }
                }
                else -> {
                    _state.update {
                        // Falls back to the generic text when localization yields a blank string.
                        val localized = localizeCloudError(e, lang)
                        it.copy(
                            message = localized.ifBlank { lang.t("err.nodes_unavailable") },
                        )
                    }
                }
            }
        } finally {
            // Runs on every exit path, including the guest return and the relogin retry, so the
            // busy flag never stays set.
            _state.update { it.copy(uiBusy = false) }
        }
    }

}
