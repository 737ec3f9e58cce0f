/*
 * Reads session flags and entered credentials from Compose state, disconnects first when needed,
 * then asks the app model to delete the account.
 */
package com.ellerel.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ellerel.app.model.AppModel
import com.ellerel.app.model.SessionModel
import com.ellerel.app.model.SessionUiState

/**
 * Отключает VPN, если он активен, затем удаляет аккаунт и по завершении скрывает диалог удаления.
 */
suspend fun runAccountDelete(
    sessionModel: SessionModel,
    appModel: AppModel,
    session: State<SessionUiState>,
    delUser: MutableState<String>,
    delPass: MutableState<String>,
    showDelete: MutableState<Boolean>,
) {
    // Either flag alone triggers disconnect, so this happens before deletion starts.
    if (session.value.isProtected || session.value.vpnRunning) {
        sessionModel.disconnect()
    }
    // Credentials are read once here, and the dialog closes only when the callback is invoked.
    appModel.deleteAccount(
        delUser.value,
        delPass.value,
    ) { showDelete.value = false }
}
