/*
 * A stateful switch, called repeatedly with a timestamp, that moves server traffic to cellular
 * after repeated Wi-Fi misses and holds it there until recovery is proven. All state is tied to
 * one identity, and any identity change, ineligibility or lost upstream resets it. onCellForServer
 * exposes the current decision between calls.
 */
package com.ellerel.app.mifi

/** Decides when server traffic moves from Wi-Fi to cellular and when it returns. */
class DualUpstreamPolicy {
    private var key = ""
    private var onCell = false
    private var misses = 0
    private var firstMiss = 0L
    private var heldUntil = 0L
    private var recovery = 0

    fun reset() {
        key = ""
        onCell = false
        misses = 0
        // firstMiss is left as is because it is overwritten on the first miss after misses returns
        // to 0.
        heldUntil = 0
        recovery = 0
    }

    val onCellForServer: Boolean get() = onCell

    fun useCell(
        now: Long,
        identity: String,
        wifiOnline: Boolean,
        cellOnline: Boolean,
        wifiServer: Boolean?,
        cellServer: Boolean?,
        eligible: Boolean,
        active: Boolean,
    ): Boolean {
        if (identity != key) {
            // reset clears key, so the new identity is stored again afterwards.
            reset()
            key = identity
        }
        if (!eligible) {
            reset()
            return false
        }
        if (!wifiOnline || !cellOnline) {
            reset()
            key = identity
            return false
        }
        if (onCell) {
            if (wifiServer != null) recovery = if (wifiServer && active) recovery + 1 else 0
            // Cell is kept until the 180 s hold has expired and three consecutive calls report
            // wifiServer true with active set. A null wifiServer leaves the count unchanged. For
            // example, after switching at t=0, three good calls at 10 s, 20 s and 30 s still
            // return true until t reaches 180000.
            if (now < heldUntil || recovery < 3) return true
            reset()
            key = identity
            return false
        }
        if (active) {
            misses = 0
            return false
        }
        if (wifiServer != null) {
            if (misses == 0) firstMiss = now
            misses++
        }
        // The time threshold uses the current call's wifiServer value. For example, misses at 0,
        // 20 s and 45 s with wifiServer false and cellServer true switch at 45 s, but with
        // wifiServer true they must span 90 s.
        if (
            misses >= 3 &&
                now - firstMiss >= (if (wifiServer == false) 45_000 else 90_000) &&
                cellServer == true
        ) {
            onCell = true
            heldUntil = now + 180_000
            recovery = 0
            return true
        }
        return false
    }
}
