/*
 * Turns the core's lifecycle string into UI copy tokens. labelKey maps each known state to a fixed
 * key. messageToken builds the final token: an empty lifecycle falls back to localising the raw
 * message and phase, error goes through AuthFailUi, unrecognised states get UNKNOWN_KEY, and
 * reconnect_wait encodes a countdown in seconds.
 */
package com.ellerel.app.core

import com.ellerel.app.i18n.StatusCopy

/**
 * core `status.lifecycle` → UI 文案 token（[StatusCopy]）。
 * error 时 message 经 [AuthFailUi] 映射。
 */
object LifecycleStatus {
    /** 未识别 lifecycle 的文案 key。 */
    const val UNKNOWN_KEY = "life.unknown"

    /**
     * Holds the same fifteen lifecycle values that labelKey maps.
     */
    val KNOWN: List<String> = listOf(
        "idle",
        "resolving",
        "waiting_network",
        "connecting",
        "authenticating",
        "configuring_tunnel",
        "confirming_tunnel",
        "connected",
        "handoff",
        "reconnect_wait",
        "reconnecting",
        "session_ended",
        "stopping",
        "stopped",
        "error",
    )

    /** 除 idle / connected 外的非空 lifecycle 使用自身文案。 */
    fun prefersOwnLabel(lifecycle: String): Boolean {
        val lc = lifecycle.trim()
        // Because the input is trimmed first, whitespace-only input counts as empty and does not
        // prefer its own label.
        if (lc.isEmpty() || lc == "idle" || lc == "connected") return false
        return true
    }

    /** 未知 lifecycle 返回 null，由调用方落到 [UNKNOWN_KEY]。 */
    fun labelKey(lifecycle: String): String? {
        return when (lifecycle.trim()) {
            "idle" -> "life.idle"
            "resolving" -> "life.resolving"
            "waiting_network" -> "life.waiting_network"
            "connecting" -> "life.connecting"
            "authenticating" -> "life.authenticating"
            "configuring_tunnel" -> "life.configuring_tunnel"
            "confirming_tunnel" -> "life.confirming_tunnel"
            "connected" -> "life.connected"
            "handoff" -> "life.handoff"
            "reconnect_wait" -> "life.reconnect_wait"
            "reconnecting" -> "life.reconnecting"
            "session_ended" -> "life.session_ended"
            "stopping" -> "life.stopping"
            "stopped" -> "life.stopped"
            "error" -> "life.error"
            else -> null
        }
    }

    /** reconnect_wait：距下次重试的秒数（向上取整）；已到点或未知返回 0。 */
    fun secondsRemaining(retryAtMs: Long, nowMs: Long): Long {
        // A retry time of zero or less is treated as unknown.
        if (retryAtMs <= 0L) return 0L
        val diff = retryAtMs - nowMs
        if (diff <= 0L) return 0L
        // Adding 999 before dividing rounds up. For example, 1001 ms left gives 2 seconds and
        // exactly 1000 ms gives 1.
        return ((diff + 999L) / 1000L)
    }

    fun messageToken(
        lifecycle: String,
        rawMessage: String,
        phase: String,
        retryAtMs: Long,
        nowMs: Long,
    ): String {
        val lc = lifecycle.trim()
        // With no lifecycle, StatusCopy localises the raw message and phase instead.
        if (lc.isEmpty()) return StatusCopy.localizeKey(rawMessage, phase)
        if (lc == "error") {
            // A non-blank key from AuthFailUi wins. A null or blank key falls through to the
            // generic error label.
            AuthFailUi.map(rawMessage.trim()).key?.takeIf { it.isNotBlank() }?.let { return it }
            return "life.error"
        }
        // Unrecognised lifecycles return here, so only known states other than error reach the
        // checks below.
        val base = labelKey(lc) ?: return UNKNOWN_KEY
        if (lc == "reconnect_wait") {
            val sec = secondsRemaining(retryAtMs, nowMs)
            // For example, retryAtMs 5000 and nowMs 2500 leave 2500 ms, which rounds up to 3
            // seconds, encoded together with the key.
            return StatusCopy.encode("life.reconnect_wait", sec.toString())
        }
        return base
    }
}
