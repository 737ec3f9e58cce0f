/*
 * Tracks how long Wi-Fi has been missing while it is the selected upstream. All methods are
 * synchronized on the same lostAt and expiredReported fields.
 */
package com.ellerel.app.mifi

class WifiLossGrace(@Volatile var graceMs: Long = DEFAULT_MS) {
    enum class State { NONE, HOLDING, EXPIRED }

    private var lostAt = -1L
    private var expiredReported = false

    val active: Boolean
        @Synchronized get() = lostAt >= 0 && !expiredReported

    @Synchronized
    fun observe(now: Long, wifiPresent: Boolean, selectedWifi: Boolean): State {
        // Wi-Fi present, not selected, or a grace of zero or less resets tracking.
        if (wifiPresent || !selectedWifi || graceMs <= 0) {
            lostAt = -1L
            expiredReported = false
            return State.NONE
        }
        if (lostAt < 0L) lostAt = now
        // Example: grace 12,000, first loss at 1,000: observe at 5,000 gives HOLDING, at 13,000
        // gives EXPIRED, and later calls stay EXPIRED until reset.
        if (now - lostAt < graceMs) return State.HOLDING
        expiredReported = true
        return State.EXPIRED
    }

    @Synchronized
    fun heldMs(now: Long): Long = if (lostAt < 0L) 0L else now - lostAt

    companion object {
        const val DEFAULT_MS = 12_000L
        val RANGE = 0L..60_000L
    }
}
