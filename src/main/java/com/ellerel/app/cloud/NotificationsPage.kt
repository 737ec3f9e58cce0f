/*
 * Holds one page of notifications with the unread count, the poll interval and the paging cursor;
 * every field has a default.
 */
package com.ellerel.app.cloud

data class NotificationsPage(
    val lang: String = "",
    val dir: String = "",
    val unreadCount: Int = 0,
    val pollAfterSecs: Int = NotificationPoll.DEFAULT_SECS,
    val hasMore: Boolean = false,
    val nextBeforeId: Long? = null,
    val notifications: List<UserNotification> = emptyList(),
)
