/*
 * Click handler that first marks the notification read, then opens its link only when
 * NotificationLinks.httpUrl returns a non-null URL.
 */
package com.ellerel.app.ui.screens

import com.ellerel.app.cloud.NotificationLinks
import com.ellerel.app.cloud.UserNotification
import com.ellerel.app.model.NotificationCenter

internal class OpenNotificationAction(
    private val center: NotificationCenter,
    private val item: UserNotification,
    private val openLink: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        center.markRead(item.id)
        NotificationLinks.httpUrl(item.link)?.let(openLink)
    }
}
