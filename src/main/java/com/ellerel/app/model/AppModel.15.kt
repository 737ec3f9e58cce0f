package com.ellerel.app.model

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.split.SplitStatusParts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppModel(
    private val prefs: PrefsStore,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    private val api: CloudApi,
) {

    internal val _state: MutableStateFlow<AppUiState> = MutableStateFlow(AppUiState())

    val state: StateFlow<AppUiState> = _state

    fun changePassword(old: String, new: String, new2: String) {
            scope.launch {
                // Read once so every message from this call uses the language set at launch.
                val tr = _state.value.language
                // Both checks run before accountBusy is set, so a rejected input never shows the
                // busy state.
                if (new.length < 6) {
                    _state.update {
                        it.copy(
                            accountMsg = tr.t("acc.pw_short"),
                        )
                    }
                    return@launch
                }
                if (new != new2) {
                    _state.update {
                        it.copy(
                            accountMsg = tr.t("err.pass_mismatch"),
                        )
                    }
                    return@launch
                }
                _state.update { it.copy(accountBusy = true, accountMsg = null) }
                try {
                    api.changePassword(old, new)
                    // Keep saved login password in sync.
                    if (_state.value.rememberPassword) secrets.savePassword(new)
                    _state.update { it.copy(accountMsg = tr.t("acc.pw_ok")) }
                } catch (e: Exception) {
                    val msg = localizeCloudError(e, tr).ifBlank { tr.t("acc.pw_fail") }
                    _state.update { it.copy(accountMsg = msg) }
                } finally {
                    // Runs on success and failure, so the busy flag never stays set.
                    _state.update { it.copy(accountBusy = false) }
                }
            }
        }

        fun clearError() {
            _state.update { it.copy(errDetail = null, accountMsg = null) }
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
            // The store write runs on the IO pool so a caller on the main thread is not blocked.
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
            val splitStatus = splitStatus ?: return null
            return SplitStatusLine.format(
                lang,
                splitStatus,
            )
        }

        private fun localizeCloudError(e: Throwable, lang: com.ellerel.app.i18n.AppLanguage): String =
            localizeCloudError(e.message, lang)

        /**
         * A null or blank message becomes err.network, so callers' ifBlank fallbacks apply only
         * when StatusCopy.localize returns blank.
         */
        private fun localizeCloudError(raw: String?, lang: com.ellerel.app.i18n.AppLanguage): String =
            raw?.trim().orEmpty().let { if (it.isEmpty()) lang.t("err.network") else StatusCopy.localize(it, lang) }

        private fun localizeDeleteError(e: Throwable, tr: com.ellerel.app.i18n.AppLanguage): String {
            val msg = e.message.orEmpty()
            // Errors that are not CloudException get code 0, so only their message text can select
            // a specific case.
            val code = (e as? CloudException)?.httpCode ?: 0
            return when {
                // The 403 or session-mismatch case is tested first, so a 404 reply whose message
                // also mentions a session mismatch still maps to acc.del_mismatch.
                code == 403 || msg.contains("does not match session", ignoreCase = true) ->
                    tr.t("acc.del_mismatch")
                code == 404 || msg.contains("user not found", ignoreCase = true) ->
                    tr.t("acc.del_not_found")
                // Unlike the cases above, this needs both the 401 code and the message text;
                // either one alone falls through to the generic text.
                code == 401 && msg.contains("invalid credentials", ignoreCase = true) ->
                    tr.t("acc.del_bad_pw")
                else -> localizeCloudError(e, tr).ifBlank { tr.t("acc.del_fail") }
            }
        }

    private var splitStatus: com.ellerel.app.split.SplitStatusParts? = null

    public val effectiveVpnOk: Boolean
        get() = true

}
