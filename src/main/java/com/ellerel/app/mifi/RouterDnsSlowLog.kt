package com.ellerel.app.mifi

/**
 * Rate-limited structured log for DNS queries whose upstream round-trip was
 * slow. Clocks are passed in, and the caps keep the journal bounded.
 *
 * Not a query log: only names that were slow, at ≤ [perMinute] entries per
 * minute, ≤ 1 entry per name per [perNameMs].
 */
class RouterDnsSlowLog(
    private val thresholdMs: Long = 500,
    private val perNameMs: Long = 60_000,
    private val perMinute: Int = 20,
    private val sink: (name: String, upstream: String, elapsedMs: Long) -> Unit,
) {
    private val lastByName = LinkedHashMap<String, Long>()
    private var windowStart = 0L
    private var inWindow = 0

    /** Returns true when the event was emitted. */
    @Synchronized
    fun observe(name: String, upstream: String, elapsedMs: Long, now: Long): Boolean {
        if (elapsedMs < thresholdMs) return false
        // Names are trimmed, lowercased and stripped of trailing dots, so "Example.COM." and
        // "example.com" share one key; a blank name becomes "?".
        val key = name.trim().trimEnd('.').lowercase(java.util.Locale.US).ifEmpty { "?" }
        // Reset the one-minute window, apply the global cap, then per-name spacing.
        if (now - windowStart >= 60_000L) { windowStart = now; inWindow = 0 }
        // The global cap is checked before the per-name check, so an event dropped here does not
        // stamp its name.
        if (inWindow >= perMinute) return false
        val previous = lastByName[key]
        if (previous != null && now - previous < perNameMs) return false
        lastByName[key] = now
        // Bound the de-dup map itself, dropping the oldest entries first.
        while (lastByName.size > 512) lastByName.remove(lastByName.keys.first())
        inWindow += 1
        sink(key, upstream, elapsedMs)
        return true
    }
}
