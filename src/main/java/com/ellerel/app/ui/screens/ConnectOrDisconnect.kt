package com.ellerel.app.ui.screens

import androidx.compose.runtime.State
import com.ellerel.app.ads.RewardedAdGate
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.model.SessionModel
import com.ellerel.app.model.SessionUiState

private suspend fun connectOrDisconnect(
    sessionModel: SessionModel,
    lang: AppLanguage,
    sessionState: State<SessionUiState>,
) {
    // A disconnect in progress counts as protected, so another tap disconnects again.
    val protected = sessionState.value.isProtected ||
        sessionState.value.vpnRunning ||
        sessionState.value.status.phase == "disconnecting"
    if (protected) {
        sessionModel.disconnect()
    } else if (!sessionState.value.userConnecting) {
        val tipKey = if (RewardedAdGate.adsEnabled()) "conn.ads" else "conn.connecting"
        sessionModel.beginUserConnect(lang.t(tipKey))
        sessionModel.connectFromApp(true)
    }
}
