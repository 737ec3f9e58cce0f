package com.ellerel.app.ui.screens

import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.model.SessionModel

// The body lives in SessionModel.reconnect, which the Home "auth.reconnect" button calls.
private suspend fun reconnectUser(sessionModel: SessionModel, lang: AppLanguage) {
    sessionModel.reconnect(lang)
}
