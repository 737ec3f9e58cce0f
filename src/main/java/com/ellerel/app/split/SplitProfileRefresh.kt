package com.ellerel.app.split

/**
 * Profile/decoy fetch floor ([MIN_INTERVAL_MS]) and failure backoff ([FAIL_BACKOFF_MS]).
 */
object SplitProfileRefresh {

    /** 6 hours since the last fetch. */
    const val MIN_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L

    /** After a failed attempt, wait this long before retrying. */
    const val FAIL_BACKOFF_MS: Long = 20L * 60L * 1000L

    fun shouldFetch(fetchedAtMs: Long, nowMs: Long): Boolean {
        // A zero or negative stamp means nothing has been fetched yet, so fetch at once.
        if (fetchedAtMs <= 0L) return true
        // If the last fetch was at 1,000,000 ms, the next is due from 22,600,000 ms, because 6 h
        // is 21,600,000 ms.
        return nowMs - fetchedAtMs >= MIN_INTERVAL_MS
    }

    /**
     * Holds off during the backoff window after a failed attempt; otherwise defers to [shouldFetch].
     */
    fun shouldAttempt(
        fetchedAtMs: Long,
        lastAttemptMs: Long,
        lastOk: Boolean,
        nowMs: Long,
    ): Boolean {
        // Backoff applies only after a recorded failure. A failure at t allows a retry from t +
        // 1,200,000 ms.
        if (!lastOk && lastAttemptMs > 0 && nowMs - lastAttemptMs < FAIL_BACKOFF_MS) return false
        return shouldFetch(fetchedAtMs, nowMs)
    }
}
