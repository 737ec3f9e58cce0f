/*
 * Renders the body of an account card inside a column: the plan name, quota and used amounts side
 * by side, an optional usage bar with a percentage, and a refresh button. Amounts come from the
 * parameters, while the known flags and the busy flag are read from appState.value during
 * composition, so state changes recompose this content. The refresh button starts
 * refreshAccountEntitlements on the given scope and is disabled while the state reports
 * accountBusy.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellerel.app.core.TrafficFormat
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.AppUiState
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AccountCardContent(
    plan: String,
    used: Long,
    quota: Long?,
    refreshSource: MutableInteractionSource,
    scope: CoroutineScope,
    appModel: AppModel,
    units: TrafficFormat.Units,
    appState: State<AppUiState>,
) {
    // ifBlank falls back to the translated label for both empty and whitespace-only plan names.
    Text(
        text = plan.ifBlank { tr("acc.plan") },
        modifier = Modifier.testTag("acc_plan"),
        color = DawnColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        maxLines = 2, overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.height(10.dp))
    // Both columns use weight(1f), so quota and used split the row width equally.
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(
                tr("acc.quota"),
                Modifier.testTag("acc_allow_label"),
                color = DawnColors.muted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // When quotaKnown is false the unknown text is shown whatever quota holds, so an
            // unknown quota is never rendered through formatQuotaBytes.
            Text(
                if (appState.value.quotaKnown) {
                    TrafficFormat.formatQuotaBytes(quota, tr("acc.unlimited"), units)
                } else {
                    tr("acc.unknown")
                },
                Modifier.testTag("acc_allow_value"),
                color = DawnColors.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                tr("acc.used"),
                Modifier.testTag("acc_used_label"),
                color = DawnColors.muted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (appState.value.usedKnown) {
                    TrafficFormat.formatUsedBytes(used, units)
                } else {
                    tr("acc.unknown")
                },
                Modifier.testTag("acc_used_value"),
                color = DawnColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The usage bar is only shown when both quota and usage are known.
    val frac = if (appState.value.quotaKnown && appState.value.usedKnown) {
        // usageFraction may itself return null, which also hides the bar and percentage.
        TrafficFormat.usageFraction(used, quota)
    } else {
        null
    }
    if (frac != null) {
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(
            progress = { frac },
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(4.dp))
                .testTag("acc_progress"),
            color = when {
                // The comparisons are strict: 0.95 gives danger, 0.8 gives warn, and exactly 0.7
                // still gives accent.
                frac > 0.9f -> DawnColors.danger
                frac > 0.7f -> DawnColors.warn
                else -> DawnColors.accent
            },
            trackColor = DawnColors.navBg,
        )
        // Rounds to a whole percent, so a fraction of 0.456 shows as "46%".
        Text(
            "%.0f%%".format(frac * 100),
            Modifier.testTag("acc_percent"),
            color = DawnColors.muted, fontSize = 11.sp,
        )
    }
    // remember keyed on scope and appModel keeps the same lambda across recompositions until
    // either changes; each click launches a new coroutine without waiting for an earlier one.
    val onRefresh: () -> Unit = remember(scope, appModel) {
        { scope.launch { refreshAccountEntitlements(appModel) } }
    }
    // refreshSource is passed both to tvControlFocus and to the button, so the focus styling
    // reacts to the button's own interactions.
    TextButton(
        onClick = onRefresh,
        modifier = Modifier
            .testTag("acc_refresh")
            .tvControlFocus(refreshSource, RoundedCornerShape(8.dp), true),
        enabled = !appState.value.accountBusy,
        interactionSource = refreshSource,
    ) {
        // The label receives the State itself and reads its value there.
        AccountRefreshButtonLabel(appState)
    }
}
