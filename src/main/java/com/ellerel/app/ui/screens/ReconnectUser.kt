package com.ellerel.app.ui.screens

import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.model.SessionModel

private suspend fun reconnectUser(sessionModel: SessionModel, lang: AppLanguage) {
    // Starts a user connect labelled with the translated reconnect text.
    sessionModel.beginUserConnect(lang.t("auth.reconnect"))
    sessionModel.connectFromApp(true)
}
