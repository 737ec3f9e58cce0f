/*
 * Holds how many notifications were marked and the unread count.
 */
package com.ellerel.app.cloud

data class MarkAllNotifications(val marked: Int = 0, val unreadCount: Int = 0)
