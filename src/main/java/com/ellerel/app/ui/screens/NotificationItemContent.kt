/*
 * Renders one notification row of a lazy list from a shared item list, with a click that marks the
 * notification read and may open its link.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ellerel.app.cloud.UserNotification
import com.ellerel.app.model.NotificationCenter

internal class NotificationItemContent(
    private val items: List<Any?>,
    private val center: NotificationCenter,
    private val openLink: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The cast throws if this index holds anything other than a UserNotification, so only
        // notification indexes may be passed.
        val notification = items[index] as UserNotification
        // Keyed on all three inputs, so a new action is built only when one of them changes.
        val onClick = remember(center, notification, openLink) {
            OpenNotificationAction(center, notification, openLink)
        }
        NotificationRow(notification, onClick)
    }
}
