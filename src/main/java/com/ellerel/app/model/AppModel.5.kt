package com.ellerel.app.model

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.data.SecretStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    private val _state: MutableStateFlow<AppUiState>,
    private val api: CloudApi,
) {
    fun submitEmailVerification() {
        scope.launch {
            val code = _state.value.verifyCode.trim()
            // Codes shorter than four characters after trimming are rejected with no network call,
            // and busy is never set.
            if (code.length < 4) {
                _state.update { it.copy(error = _state.value.language.t("err.need_code")) }
                return@launch
            }
            _state.update { it.copy(error = null, busy = true) }
            try {
                val user = api.verifyEmail(code)
                applyUser(user, false)
                _state.update { it.copy(verifyCode = "", needsVerification = false) }
                routeAfterEntitlement()
                // An exception from this refresh is still caught below and shown as an error,
                // though the verified user has already been applied.
                refreshCloudAssets()
            } catch (e: Exception) {
                _state.update { it.copy(error = localizeCloudError(e, _state.value.language)) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    fun resendEmailVerification() {
        scope.launch {
            _state.update { it.copy(error = null, busy = true) }
            try {
                val msg = api.resendVerification(_state.value.language.cloudLang)
                // A blank message leaves info unchanged.
                if (msg.isNotBlank()) _state.update { it.copy(info = msg) }
            } catch (e: Exception) {
                _state.update { it.copy(error = localizeCloudError(e, _state.value.language)) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    suspend fun refreshCloudAssets(refreshNodeCatalog: Boolean = true) {
        // Auth first: try a silent relogin when no token is stored.
        if (secrets.token().isEmpty()) trySilentRelogin()
        // The token is read again here, so a silent relogin that stored one enables this refresh;
        // with no token it is skipped.
        if (secrets.token().isNotEmpty()) softRefreshMe()

        if (refreshNodeCatalog) refreshNodes()
        refreshFakeCh()
        refreshSplitTables()
        startNodeRefreshLoop()
    }
}
