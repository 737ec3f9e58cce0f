/*
 * Draws the password-save button label: a saving text while passwordBusy is set in the UI state,
 * else the save text.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppUiState
import com.ellerel.app.ui.theme.DawnColors

@Composable
private fun RowScope.AccountPasswordButtonLabel(appState: State<AppUiState>) {
    // Reading appState.value here makes the label recompose when the state changes.
    Text(
        text =
            if (appState.value.passwordBusy) {
                tr("acc.saving")
            } else {
                tr("acc.save_pw")
            },
        color = DawnColors.accent,
    )
}
