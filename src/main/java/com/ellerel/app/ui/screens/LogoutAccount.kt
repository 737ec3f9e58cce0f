/*
 * Logs out through the app model, handing it a callback that disconnects the session when it is
 * protected or the VPN is running.
 */
package com.ellerel.app.ui.screens

import androidx.compose.runtime.State
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.SessionModel
import com.ellerel.app.model.SessionUiState

internal suspend fun logoutAccount(
    sessionModel: SessionModel,
    appModel: AppModel,
    session: State<SessionUiState>,
) {
    appModel.logout {
        // State is read inside the callback, so the check uses the session as it is when the
        // callback runs.
        if (session.value.isProtected || session.value.vpnRunning) {
            sessionModel.disconnect()
        }
    }
}
