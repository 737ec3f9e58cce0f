/*
 * Draws the bell button for the unread count. One focus source drives both the icon button and its
 * TV focus ring, and the badge slot is filled only when the count is positive.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.ellerel.app.i18n.tr
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

/** Bell with the unread count; the badge is hidden at zero. */
@Composable
fun NotificationsBell(unreadCount: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val source = rememberTvSource()
    val icon = NotificationsBellIcon(tr("notif.title"))
    IconButton(
        onClick = onClick,
        modifier = modifier.testTag("notif_bell").tvControlFocus(source, CircleShape, true),
        interactionSource = source,
    ) {
        BadgedBox(
            badge = {
                if (unreadCount > 0) {
                    Badge(containerColor = DawnColors.danger, contentColor = Color.White, modifier = Modifier.testTag("notif_badge")) {
                        with(NotificationsBellBadge(unreadCount)) { Content() }
                    }
                }
            },
        ) { icon.Content() }
    }
}
