/*
 * Shows the server picker: a fixed smart entry with the id "auto", then the shared nodes, which
 * are those whose exclusive flag is not true, sorted by their localized display name. The node
 * list is reloaded once when the screen opens. The refresh button reloads it and then probes node
 * quality. Tapping a row records the choice in AppModel and passes the old and new ids to
 * SessionModel. Each row gets its icon, text, selection mark and latency label from the current
 * AppUiState.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.i18n.LocalAppLanguage
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.AppUiState
import com.ellerel.app.model.SessionModel
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

import kotlinx.coroutines.launch

/**
 * State is collected as Compose state, so each new AppUiState recomposes the selection marks,
 * latency labels and busy spinner.
 */
@Composable
fun ServersScreen(appModel: AppModel, sessionModel: SessionModel) {
    val state by appModel.state.collectAsState()
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once when the screen enters composition. It only reloads nodes;
    // quality probing is started only by the refresh button.
    LaunchedEffect(Unit) {
        appModel.refreshNodes()
    }

    // 非专属节点，按显示名排序
    val publicNodes = state.nodes
        .filter { it.exclusive != true }
        .sortedBy { it.displayName(lang) }
    @Suppress("UNUSED_VARIABLE")
    val exclusiveNodes = state.nodes
        .filter { it.exclusive == true }
        .sortedBy { it.displayName(lang) }

    Column(
        Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("srv.title"),
                modifier = Modifier.weight(1f),
                color = DawnColors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // One interaction source goes to both the button and tvControlFocus, so both react to
            // the same focus and press events.
            val refreshSrc = rememberTvSource()
            TextButton(
                onClick = {
                    scope.launch {
                        appModel.refreshNodes()
                        appModel.probeNodeQualities()
                    }
                },
                interactionSource = refreshSrc,
                modifier = Modifier.tvControlFocus(refreshSrc, RoundedCornerShape(8.dp), true)
            ) {
                if (state.nodesBusy) {
                    CircularProgressIndicator(
                        Modifier.width(16.dp).height(16.dp),
                        color = DawnColors.accent,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(tr("srv.refresh"), color = DawnColors.muted)
                }
            }
        }
        // A blank message takes no space, and the spacer appears only when there is a message.
        if (state.nodesMessage.isNotBlank()) {
            Text(state.nodesMessage, color = DawnColors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
        }

        // The smart entry uses the literal key "auto" for its latency. The same id is compared
        // with selectedServerId and passed to pickServer.
        val autoLatency = state.nodeRtts["auto"]
        // The ellipsis shows only while a probe is running and "auto" has no result yet. Once a
        // value arrives, the latency label takes over.
        NodeRow(
            icon = "🌐",
            title = tr("srv.smart"),
            subtitle = tr("srv.smart_sub"),
            selected = state.selectedServerId == "auto",
            latencyMs = autoLatency,
            probing = state.rttProbing && autoLatency == null,
            onClick = {
                pickServer(appModel, sessionModel, state, "auto")
            }
        )

        if (publicNodes.isNotEmpty()) {
            SectionLabel(tr("srv.shared"), accent = false)
            for (node in publicNodes) {
                // Latency is looked up by node.id, while selection and picking use node.serverId.
                // No probing flag is passed, so shared rows show no ellipsis during a probe.
                CloudNodeRow(
                    node,
                    tag = tr("srv.shared"),
                    selected = state.selectedServerId == node.serverId,
                    latencyMs = state.nodeRtts[node.id],
                    onClick = { pickServer(appModel, sessionModel, state, node.serverId) }
                )
            }
        }

        // Hidden while nodesBusy, so during a load the spinner shows instead of the empty-list
        // text.
        if (publicNodes.isEmpty() && !state.nodesBusy) {
            Text(
                tr("srv.empty_shared"),
                color = DawnColors.muted, fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(28.dp))
    }
}

/**
 * The previous id is read from the state snapshot captured when the row's lambda was built, before
 * selectServer runs. For example, moving from smart to node "x" reports ("auto", "x") to
 * SessionModel.
 */
private fun pickServer(
    appModel: AppModel,
    sessionModel: SessionModel,
    state: AppUiState,
    serverId: String
) {
    val prev = state.selectedServerId
    appModel.selectServer(serverId)
    sessionModel.onServerSelected(prev, serverId)
}

@Composable
private fun SectionLabel(text: String, accent: Boolean) {
    Text(
        text,
        Modifier.padding(top = 16.dp, bottom = 8.dp),
        color = if (accent) DawnColors.accent else DawnColors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun CloudNodeRow(
    node: CloudNode,
    tag: String,
    selected: Boolean,
    latencyMs: Long?,
    onClick: () -> Unit
) {
    // Order of precedence: offline text, then region, then country. online == null does not count
    // as offline. Example: online=null, region="" and country="jp" gives "JP". A null country
    // gives an empty subtitle, which NodeRow hides.
    val subtitle = when {
        node.online == false -> tr("srv.offline")
        !node.region.isNullOrBlank() -> node.region
        else -> node.country?.uppercase().orEmpty()
    }
    val flag = CloudNode.countryFlag(node.country)
    val lang = LocalAppLanguage.current
    val title = node.displayName(lang)
    // The TLS badge is shown only for TLS transports; otherwise it is null and NodeRow skips it.
    val badge = if (node.isTlsTransport) "TLS" else null
    NodeRow(
        icon = flag,
        title = title,
        subtitle = subtitle,
        selected = selected,
        tag = tag,
        badge = badge,
        latencyMs = latencyMs,
        onClick = onClick
    )
}

@Composable
private fun NodeRow(
    icon: String,
    title: String,
    subtitle: String,
    selected: Boolean,
    tag: String? = null,
    badge: String? = null,
    latencyMs: Long? = null,
    probing: Boolean = false,
    onClick: () -> Unit
) {
    // The outer vertical padding sits outside the card and spaces rows apart. The inner padding
    // comes after tvActivate, so the padded content stays inside the clickable card. clipCard and
    // tvActivate both use a 12dp rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clipCard(selected)
            .tvActivate(shape = RoundedCornerShape(12.dp), onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, Modifier.width(32.dp), fontSize = 22.sp)
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    color = DawnColors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // The tag is drawn in the accent colour only when it equals the translated
                // exclusive label; the shared label is drawn muted.
                if (!tag.isNullOrBlank()) {
                    Text(
                        tag,
                        color = if (tag == tr("srv.exclusive")) DawnColors.accent else DawnColors.muted,
                        fontSize = 11.sp
                    )
                }
                if (!badge.isNullOrBlank()) {
                    Text(
                        badge,
                        Modifier
                            .background(Color(0xFF4072BF), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = DawnColors.muted, fontSize = 11.sp, maxLines = 1)
            }
        }
        if (selected) {
            Text("✓", color = DawnColors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // Positive values show in milliseconds: 45 is ok, 120 is warn and 250 is danger, since
            // 180 and above is danger. 0 shows the timeout text. Null or negative values show "…"
            // only when probing is set, and nothing otherwise.
            latencyMs != null && latencyMs > 0 -> Text(
                "${latencyMs} ms",
                color = when {
                    latencyMs < 80 -> DawnColors.ok
                    latencyMs < 180 -> DawnColors.warn
                    else -> DawnColors.danger
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            latencyMs == 0L -> Text(
                tr("srv.timeout"), color = DawnColors.muted, fontSize = 12.sp
            )
            probing -> Text("…", color = DawnColors.muted, fontSize = 12.sp)
        }
    }
}

/**
 * The selected card gets an accent fill at 14% alpha with an accent border. Other cards get the
 * card background and a separator border. Background is applied before border with the same 12dp
 * shape, so the fill and the outline line up.
 */
internal fun Modifier.clipCard(selected: Boolean): Modifier {
    val shape = RoundedCornerShape(12.dp)
    return this
        .background(
            if (selected) DawnColors.accent.copy(alpha = 0.14f) else DawnColors.bgCard,
            shape
        )
        .border(
            1.dp,
            if (selected) DawnColors.accent else DawnColors.separator,
            shape
        )
}
