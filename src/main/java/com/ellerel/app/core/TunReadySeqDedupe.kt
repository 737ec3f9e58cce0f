/*
 * Accepts each positive sequence number once, only when greater than the last one claimed.
 */
package com.ellerel.app.core

class TunReadySeqDedupe {
    private var last = 0L

    @Synchronized
    fun claim(seq: Long): Boolean {
        if (seq <= 0 || seq <= last) return false
        last = seq
        return true
    }

    @Synchronized
    fun reset() {
        last = 0L
    }
}
