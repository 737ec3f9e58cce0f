/*
 * Turns notification API JSON into page, unread-count, mark-all and item models, clamping counts
 * to zero or above and poll hints through NotificationPoll.clampSecs. parsePage normalizes
 * language and direction, then runs each array entry through parseItem.
 */
package com.ellerel.app.cloud

import org.json.JSONArray
import org.json.JSONObject

/** Parse user-notification responses (RFC3339 timestamps come via _at_rfc3339). */
object NotificationJson {

    fun parsePage(o: JSONObject): NotificationsPage {
        val lang = NotificationLang.normalize(o.optString("lang", "en"))
        val dir = normalizeDir(o.optString("dir", ""), lang)
        // A missing or non-array field gives an empty page.
        val arr = o.optJSONArray("notifications") ?: JSONArray()
        val items = ArrayList<UserNotification>(arr.length())
        val seen = HashSet<Long>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val parsed = parseItem(item) ?: continue
            // The first occurrence of an id wins; non-object entries, unparsable items and later
            // duplicates are dropped.
            if (seen.add(parsed.id)) items.add(parsed)
        }
        return NotificationsPage(
            lang = lang,
            dir = dir,
            unreadCount = o.optInt("unread_count", 0).coerceAtLeast(0),
            pollAfterSecs = NotificationPoll.clampSecs(o.optIntOrNull("poll_after_secs")),
            hasMore = o.optBoolean("has_more", false),
            nextBeforeId = if (o.has("next_before_id") && !o.isNull("next_before_id")) {
                // Zero or negative cursors become null, as do absent ones; for example 42 stays 42
                // and 0 gives null.
                o.optLong("next_before_id").takeIf { it > 0 }
            } else null,
            notifications = items
        )
    }

    fun parseUnread(o: JSONObject): UnreadCount = UnreadCount(
        unreadCount = o.optInt("unread_count", 0).coerceAtLeast(0),
        pollAfterSecs = NotificationPoll.clampSecs(o.optIntOrNull("poll_after_secs"))
    )

    fun parseMarkAll(o: JSONObject): MarkAllNotifications = MarkAllNotifications(
        marked = o.optInt("marked", 0).coerceAtLeast(0),
        unreadCount = o.optInt("unread_count", 0).coerceAtLeast(0)
    )

    fun parseItem(o: JSONObject): UserNotification? {
        // Numbers are truncated to Long, numeric strings like "17" parse, and anything else
        // rejects the item.
        if (!o.has("id") || o.isNull("id")) return null
        val id = when (val raw = o.opt("id")) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: return null
            else -> return null
        }
        val lang = NotificationLang.normalize(if (o.has("lang")) o.optString("lang") else "en")
        val dir = normalizeDir(if (o.has("dir") && !o.isNull("dir")) o.optString("dir") else "", lang)
        // Only warning or warn, in any case, gives warning; everything else, including a missing
        // type, becomes info.
        val type = when (o.optString("type", "info").trim().lowercase()) {
            "warning", "warn" -> "warning"
            else -> "info"
        }
        // Absent, blank or literal "null" expiry strings all become null.
        val expiresAtRfc3339: String? = when {
            !o.has("expires_at_rfc3339") || o.isNull("expires_at_rfc3339") -> null
            else -> o.optString("expires_at_rfc3339").takeIf { it.isNotBlank() && it != "null" }
        }
        return UserNotification(
            id = id,
            createdAt = o.optLong("created_at", 0L).coerceAtLeast(0L),
            createdAtRfc3339 = o.optString("created_at_rfc3339", ""),
            type = type,
            title = o.optString("title", ""),
            body = o.optString("body", ""),
            lang = lang,
            dir = dir,
            link = o.optString("link", ""),
            read = o.optBoolean("read", false),
            expiresAt = o.optLong("expires_at", 0L).coerceAtLeast(0L),
            expiresAtRfc3339 = expiresAtRfc3339
        )
    }

    /**
     * An explicit rtl or ltr wins; otherwise ar means rtl and every other language ltr.
     */
    private fun normalizeDir(raw: String, lang: String): String {
        val t = raw.trim().lowercase()
        if (t == "rtl") return "rtl"
        if (t == "ltr") return "ltr"
        return if (lang == "ar") "rtl" else "ltr"
    }

    /**
     * Absent or JSON-null reads as null, and a non-numeric value reads as 0, so clampSecs uses the
     * default either way.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? {
        if (!has(name) || isNull(name)) return null
        return optInt(name, 0)
    }
}
