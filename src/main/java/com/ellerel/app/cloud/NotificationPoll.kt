package com.ellerel.app.cloud

/**
 * Foreground polling hints: server `poll_after_secs` is clamped to at least 60s.
 */
object NotificationPoll {

    const val MIN_SECS: Int = 60
    const val DEFAULT_SECS: Int = 15 * 60

    fun clampSecs(raw: Int?): Int {
        // Example: 30 becomes 60, while 0, a negative value or null becomes 900.
        if (raw == null || raw <= 0) return DEFAULT_SECS
        return raw.coerceAtLeast(MIN_SECS)
    }

    fun waitSecs(reason: PollReason, serverSecs: Int?): Int = when (reason) {
        // Start, foreground and language changes poll at once; only periodic polls wait.
        PollReason.Start, PollReason.Foreground, PollReason.Language -> 0
        PollReason.Periodic -> clampSecs(serverSecs)
    }
}
