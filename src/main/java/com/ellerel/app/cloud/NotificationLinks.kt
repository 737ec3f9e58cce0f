package com.ellerel.app.cloud

/**
 * Link open policy for notification bodies: only http/https targets, never
 * open other schemes (intent://, custom schemes, …).
 */
object NotificationLinks {

    /**
     * Returns [link] trimmed when it is an http(s) URL without whitespace; otherwise
     * null.
     */
    fun httpUrl(link: String?): String? {
        val raw = link?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Embedded whitespace rejects the whole link instead of being stripped.
        if (raw.any { it.isWhitespace() }) return null
        val lower = raw.lowercase()
        // The scheme check ignores case, but the link keeps its original casing.
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) return null
        return raw
    }
}
