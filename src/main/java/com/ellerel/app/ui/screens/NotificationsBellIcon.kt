/*
 * Draws the filled notifications bell in the theme text colour, using label as the content
 * description that accessibility services read aloud.
 */
package com.ellerel.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.ellerel.app.ui.theme.DawnColors

internal class NotificationsBellIcon(
    private val label: String,
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Filled.Notifications,
            contentDescription = label,
            tint = DawnColors.text,
        )
    }
}
