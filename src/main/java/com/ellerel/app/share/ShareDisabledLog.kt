package com.ellerel.app.share

/**
 * Rate-limited notice for when hotspot clients are connected but sharing through the VPN is off, so a periodic
 * poller can call it every tick without flooding the log.
 */
class ShareDisabledLog(private val everyMs: Long = EVERY_MS) {
    /**
     * MIN_VALUE marks "never logged", so the first qualifying call always logs.
     */
    private var last: Long = Long.MIN_VALUE

    /** Returns a line to log (and remember) or null to stay quiet. */
    @Synchronized fun check(clients: Int?, shareOn: Boolean, nowMs: Long): String? {
        if (shareOn || clients == null || clients <= 0) return null
        // With the default, a line logged at 0 allows the next at 60000. A clock going backwards
        // stays quiet.
        if (last != Long.MIN_VALUE && nowMs - last < everyMs) return null
        last = nowMs
        return "hotspot_share_disabled clients=$clients (hotspot traffic is not sent through the VPN)"
    }

    companion object {
        const val EVERY_MS = 60_000L
    }
}
