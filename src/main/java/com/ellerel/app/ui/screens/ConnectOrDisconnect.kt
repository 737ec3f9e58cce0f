package com.ellerel.app.ui.screens

import androidx.compose.runtime.State
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.model.SessionModel
import com.ellerel.app.model.SessionUiState

// The body lives in SessionModel.connect, which the Home circle calls.
private suspend fun connectOrDisconnect(
    sessionModel: SessionModel,
    lang: AppLanguage,
    sessionState: State<SessionUiState>,
) {
    sessionModel.connect(lang)
}
