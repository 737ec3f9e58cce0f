/*
 * Renders a scrollable, top-aligned column on the DawnColors background with a title, a question
 * and two full-width choices, each followed by a small muted hint. The filled button calls
 * appModel.answerTunnelModePrompt with false and the outlined one calls it with true. The screen
 * keeps no state of its own.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.ui.theme.DawnColors

/**
 * Asks the user to pick a tunnel mode: full tunnel or split tunnel.
 */
@Composable
fun TunnelModePromptScreen(appModel: AppModel) {
    // verticalScroll comes before padding, so the 20 dp and 28 dp insets sit inside the scrolled
    // content and move with it instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(tr("tunnel_mode.title"), color = DawnColors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(tr("tunnel_mode.question"), color = DawnColors.muted, fontSize = 14.sp)

        Spacer(Modifier.height(20.dp))
        // The filled, more prominent button passes false, so false stands for full tunnel here.
        // Swapping the two arguments would invert the user's choice.
        Button(
            onClick = { appModel.answerTunnelModePrompt(false) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(tr("tunnel_mode.full"))
        }
        // Each hint is a sibling of its button, not its child, so it sits outside the click
        // target.
        Text(tr("tunnel_mode.full_hint"), color = DawnColors.muted, fontSize = 12.sp)

        Spacer(Modifier.height(12.dp))
        // Passing true stands for split tunnel, and the outlined style marks it as the secondary
        // option.
        OutlinedButton(
            onClick = { appModel.answerTunnelModePrompt(true) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(tr("tunnel_mode.split"))
        }
        Text(tr("tunnel_mode.split_hint"), color = DawnColors.muted, fontSize = 12.sp)
    }
}
