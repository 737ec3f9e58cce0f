/*
 * Tracks one uplink at a time, identified by key. A new key clears all state, and any online
 * result clears the miss streak. Any miss before the uplink has been seen online reports it
 * unusable at once.
 */
package com.ellerel.app.mifi

/** Tolerates probe misses on a verified uplink; it turns unusable after three misses spanning at least 30 seconds. */
class UplinkHealthGrace {
    private var identity = ""
    private var verified = false
    private var firstMissAt = 0L
    private var consecutiveMisses = 0
    private var failed = false

    data class Observation(val usable: Boolean, val recovered: Boolean = false)

    fun absent() {
        identity = ""
        verified = false
        consecutiveMisses = 0
        failed = true
    }

    fun observe(now: Long, key: String, online: Boolean): Observation {
        if (key != identity) {
            identity = key
            verified = false
            consecutiveMisses = 0
            failed = false
        }
        if (online) {
            val recovered = failed
            verified = true
            failed = false
            consecutiveMisses = 0
            return Observation(usable = true, recovered = recovered)
        }
        if (!failed) firstMissAt = now
        failed = true
        consecutiveMisses += 1
        // firstMissAt marks the start of a streak. For example, misses at 0, 10000 and 30000 ms
        // make the third unusable, while a third miss at 20000 still counts as usable.
        val exhausted = !verified || (consecutiveMisses >= 3 && now - firstMissAt >= 30_000L)
        return Observation(usable = !exhausted)
    }
}
