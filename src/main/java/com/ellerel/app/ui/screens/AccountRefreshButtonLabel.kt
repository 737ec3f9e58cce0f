/*
 * Draws the account refresh button label, showing a loading text while accountBusy is set in the
 * shared UI state and the refresh text otherwise.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppUiState
import com.ellerel.app.ui.theme.DawnColors

@Composable
internal fun RowScope.AccountRefreshButtonLabel(appState: State<AppUiState>) {
    // Held to one line with an ellipsis, so a long translated text is cut off rather than wrapped.
    Text(
        text =
            if (appState.value.accountBusy) {
                tr("srv.loading")
            } else {
                tr("acc.refresh_ent")
            },
        color = DawnColors.accent,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
