/*
 * Decides whether the app should redial the VPN server itself. due() refuses when recovery is
 * unwanted, fatal or asleep, or when the session status shows the core is already handling the
 * connection. Otherwise it waits 5 s between attempts, or 30 s once offline for more than 10
 * minutes.
 */
package com.ellerel.app.net

import com.ellerel.app.core.CoreNodeState
import com.ellerel.app.core.SessionStatus

/** Decides when delayed VPN server recovery is due. */
object ServerRecoveryPolicy {
    const val RETRY_MS = 5_000L
    const val OFFLINE_RETRY_MS = 30_000L
    const val LONG_OFFLINE_MS = 10 * 60_000L

    /**
     * Any single one of these signals means the core is active, connecting, waiting or sleeping,
     * so the app does not redial.
     */
    fun coreOwnsRedial(status: SessionStatus): Boolean =
        CoreNodeState.holdWatchdog(status) ||
            status.isActive ||
            status.phase in setOf("active", "connecting", "disconnecting") ||
            status.phase == "reconnect_wait" ||
            status.lifecycle in setOf("reconnect_wait", "waiting_network", "connecting") ||
            status.retryInMs > 0L ||
            status.endCode == "sleep"

    fun due(
        status: SessionStatus,
        wanted: Boolean,
        fatal: Boolean,
        asleep: Boolean,
        offlineForMs: Long,
        sinceLastMs: Long,
    ): Boolean {
        if (!wanted || fatal || asleep) return false
        if (coreOwnsRedial(status)) return false
        return sinceLastMs >= retryMs(offlineForMs)
    }

    /**
     * For example, 660000 ms offline is over 600000 and gives 30000; exactly 600000 still gives
     * 5000.
     */
    fun retryMs(offlineForMs: Long): Long =
        if (offlineForMs > LONG_OFFLINE_MS) OFFLINE_RETRY_MS else RETRY_MS
}
