package com.ellerel.app.cloud

/** Reply of `/api/notifications/unread-count`. */
data class UnreadCount(val unreadCount: Int = 0, val pollAfterSecs: Int = NotificationPoll.DEFAULT_SECS)
