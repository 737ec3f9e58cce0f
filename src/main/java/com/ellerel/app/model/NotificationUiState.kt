package com.ellerel.app.model

import com.ellerel.app.cloud.NotificationPoll
import com.ellerel.app.cloud.UserNotification

/**
 * Notification inbox state: the unread badge count and poll interval, plus
 * the paginated inbox rows and their loading flags.
 */
data class NotificationUiState(
    /** Unread notification count. */
    val unreadCount: Int = 0,
    /** Poll interval in seconds. */
    val pollAfterSecs: Int = NotificationPoll.DEFAULT_SECS,
    /** Inbox rows loaded so far. */
    val items: List<UserNotification> = emptyList(),
    /** True when another page exists. */
    val hasMore: Boolean = false,
    /** Cursor for the next page (null before the first page). */
    val nextBeforeId: Long? = null,
    /** A first-page load is in flight. */
    val loading: Boolean = false,
    /** A next-page fetch is in flight. */
    val loadingMore: Boolean = false,
    /** A pull-to-refresh is in flight. */
    val refreshing: Boolean = false,
    /** A mark-all-read request is in flight. */
    val markingAll: Boolean = false,
    /** The inbox is open. */
    val inboxOpen: Boolean = false,
)
