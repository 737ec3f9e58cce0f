/*
 * Draws a full-screen centred spinner with a translated "starting" line. It holds no state and
 * takes no input.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.i18n.tr
import com.ellerel.app.ui.theme.DawnColors

/** Shown while AppModel.bootstrap() decides between Privacy, Auth and the tabs. */
@Composable
fun BootScreen() {
    // The `boot` test tag lets tests detect that this screen is showing.
    Column(
        Modifier.fillMaxSize().background(DawnColors.bg).testTag("boot"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(Modifier.size(36.dp), color = DawnColors.accent, strokeWidth = 3.dp)
        Spacer(Modifier.height(16.dp))
        Text(tr("boot.starting"), color = DawnColors.muted, fontSize = 14.sp)
    }
}
