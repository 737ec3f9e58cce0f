/*
 * Merges notification lists by id and finds the newest item's cursor.
 */
package com.ellerel.app.cloud

/** Merge by id (incoming wins over existing), highest id first. */
object NotificationMerge {

    fun mergeNewer(existing: List<UserNotification>, incoming: List<UserNotification>): List<UserNotification> {
        val byId = LinkedHashMap<Long, UserNotification>()
        for (n in incoming) byId[n.id] = n
        // Incoming items are inserted first, so existing items only fill ids that are missing.
        for (n in existing) if (!byId.containsKey(n.id)) byId[n.id] = n
        return byId.values.sortedByDescending { it.id }
    }

    fun newestCursor(items: List<UserNotification>): Pair<Long, Long>? {
        // Newest means greatest createdAt, with ties going to the higher id; an empty list gives
        // null, as does a head whose createdAt and id are both zero or below.
        val head = items.maxWithOrNull(compareBy<UserNotification> { it.createdAt }.thenBy { it.id }) ?: return null
        return if (head.createdAt > 0L || head.id > 0L) head.createdAt to head.id else null
    }
}
