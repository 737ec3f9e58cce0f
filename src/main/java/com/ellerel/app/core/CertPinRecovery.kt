package com.ellerel.app.core

/**
 * Pure decision core for recovering from a TLS certificate pin mismatch:
 *  • WAIT    — pin unchanged (or unknown) and auto-select is off.
 *  • RESTART — pin actually changed → the connection retries with the new
 *              pin.
 *  • SWITCH  — pin unchanged (or unknown) and auto-select is on → move to a
 *              different node.
 */
object CertPinRecovery {

    enum class Action { WAIT, RESTART, SWITCH }

    /** `trim()` on both sides — leading/trailing whitespace on either value
     *  must not turn an identical pin into a spurious "mismatch". */
    fun decide(pinBefore: String, pinAfter: String?, autoSelect: Boolean): Action {
        val after = pinAfter?.trim().orEmpty()
        return when {
            // A null or blank new pin counts as unchanged. A real change wins over autoSelect, so
            // RESTART is chosen even with auto-select on.
            after.isNotEmpty() && after != pinBefore.trim() -> Action.RESTART
            autoSelect -> Action.SWITCH
            else -> Action.WAIT
        }
    }

    /**
     * Minimum 60s interval between consecutive refreshes, so a mismatch that
     * keeps re-occurring does not trigger a refresh every time. Pure temporal
     * decision only (no IO).
     */
    const val REFRESH_INTERVAL_MS = 60_000L

    /**
     * lastRefreshAt <= 0 means never refreshed. Example: last refresh at 100_000 gives false at
     * 159_999 and true at 160_000.
     */
    fun mayRefresh(nowMs: Long, lastRefreshAt: Long): Boolean =
        lastRefreshAt <= 0L ||
        nowMs - lastRefreshAt >= REFRESH_INTERVAL_MS ||
        // a backwards-jumping clock must not lock recovery out; allow
        // immediately.
        nowMs < lastRefreshAt

    /**
     * True for EITHER the direct cert pin mismatch error (A) or a transport
     * switch of the node with a cert pin mismatch reason (B).
     */
    fun isMismatch(status: SessionStatus): Boolean {
        // Both reasons are trimmed before comparison, matching how pins are compared in decide.
        val lastErr = status.lastErrorKind.trim() == "cert_pin_mismatch"
        val transportSwitch = status.transportSwitchNode &&
            status.transportSwitchReason.trim() == "cert_pin_mismatch"
        return lastErr || transportSwitch
    }
}
