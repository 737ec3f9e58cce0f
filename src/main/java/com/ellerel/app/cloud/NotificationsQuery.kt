/*
 * Builds the query string for a notifications request, clamping the limit and dropping unusable
 * cursors.
 */
package com.ellerel.app.cloud

import java.net.URLEncoder
import kotlin.text.Charsets

internal object NotificationsQuery {
    fun build(
        lang: String,
        limit: Int = 30,
        beforeId: Long? = null,
        since: Long? = null,
        sinceId: Long? = null,
    ): String {
        val parts = ArrayList<String>(5)
        parts.add("lang=${URLEncoder.encode(NotificationLang.normalize(lang), Charsets.UTF_8.name())}")
        // A limit of 0 becomes 1 and 500 becomes 100.
        parts.add("limit=${limit.coerceIn(1, 100)}")
        // Null, zero or negative cursors are omitted, so build(lang, beforeId = 42) yields the
        // lang part, then limit=30&before_id=42.
        beforeId?.let { if (it > 0) parts.add("before_id=$it") }
        since?.let { if (it > 0) parts.add("since=$it") }
        sinceId?.let { if (it > 0) parts.add("since_id=$it") }
        return parts.joinToString("&")
    }
}
