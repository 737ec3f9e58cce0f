/*
 * Builds the Home session card: a row whose left column stacks the current selection, a subtitle
 * and optional server and region lines, with a swap icon on the right. Both state holders are read
 * inside the composable, so a change to either the session or the app state redraws the card.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.BidiSegments
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.AppUiState
import com.ellerel.app.model.SessionUiState
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.ui.theme.DawnColors

@Composable
internal fun ColumnScope.HomeSessionContent(
    appModel: AppModel,
    lang: AppLanguage,
    subtitle: String,
    sessionState: State<SessionUiState>,
    appState: State<AppUiState>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the column all width the icon leaves, keeping the icon at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(tr("home.current"), color = DawnColors.muted, fontSize = 12.sp)
            Text(
                appModel.displayNameForSelection(lang),
                color = DawnColors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(subtitle, color = DawnColors.muted, fontSize = 12.sp, maxLines = 3)
            // The server line is only shown while a tunnel is up
            val currentNodeId = sessionState.value.currentNodeId.takeIf {
                sessionState.value.isProtected || sessionState.value.vpnRunning
            }
            // A node id missing from the node list still shows, as the raw id.
            val nodeLabel = currentNodeId?.let { id ->
                appState.value.nodes.firstOrNull { it.id == id }?.displayName(lang) ?: id
            }
            // A null or blank label drops the server line rather than showing an empty value.
            if (!nodeLabel.isNullOrBlank()) {
                Text(
                    BidiSegments.join(listOf(tr("home.server"), nodeLabel), " \u00b7 "),
                    color = DawnColors.text,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
            // The resolved country wins. If it is blank, the configured splitCountry is used, and
            // when both are blank the region line is left out.
            val countryRaw = appState.value.splitCountryResolved.ifBlank { appState.value.splitCountry }
            if (countryRaw.isNotBlank()) {
                Text(
                    BidiSegments.join(listOf(tr("home.region"), SplitStatusLine.regionLabel(lang, countryRaw)), " \u00b7 "),
                    color = DawnColors.text,
                    fontSize = 13.sp,
                )
            }
        }
        // With a null content description, accessibility services treat the icon as decorative.
        Icon(Icons.Filled.SwapHoriz, contentDescription = null, tint = DawnColors.accent)
    }
}
