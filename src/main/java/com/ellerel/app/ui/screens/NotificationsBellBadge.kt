/*
 * Shows the unread count as badge text, capped so 100 or more reads "99+".
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NotificationsBellBadge(
    private val unread: Int,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (unread > 99) "99+" else unread.toString())
    }
}
