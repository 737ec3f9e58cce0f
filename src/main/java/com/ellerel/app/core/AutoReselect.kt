/*
 * Decides from a status snapshot (Sample) and carried Memory whether to fire a probe trigger,
 * either a transport switch or a session end, and whether a node switch may be committed. evaluate
 * first blocks on a cert-pin mismatch, then tries the transport-switch path, then the session-end
 * path. Each path skips a repeated key and applies the probe and switch cooldowns, and returns
 * updated Memory only when it fires. The object holds no state, so callers must pass the returned
 * Memory into the next evaluate call.
 */
package com.ellerel.app.core

import com.ellerel.app.cloud.CloudNode

/**
 * Automatik-Umschalten: entscheidet, wann ein Probe-Anlass (Session-Ende oder
 * Transport-Wechsel) ausgelöst und wann ein Wechsel übernommen werden darf.
 */
object AutoReselect {

    const val END_SLEEP = "sleep"
    const val KIND_CERT_PIN_MISMATCH = "cert_pin_mismatch"
    const val KIND_CLOCK_SKEW = "clock_skew"
    const val KIND_RATE_LIMITED = "auth_rate_limited"
    const val KIND_RATE_LIMITED_SHORT = "rate_limited"
    const val KIND_SERVER_BUSY = "server_busy"
    const val PROBE_COOLDOWN_MS = 45_000L
    const val RECONNECT_WAIT = "reconnect_wait"
    const val SESSION_LOST = "session_ended"
    const val TRIGGER_SESSION_END = "session_end"
    const val TRIGGER_TRANSPORT_SWITCH = "transport_switch"
    const val WAITING_NETWORK = "waiting_network"

    /**
     * Zero timestamps mean "never", because inCooldown ignores a since of 0; clearProbeCooldown
     * resets the probe fields to these defaults.
     */
    data class Memory(
        val probedEndKey: String = "",
        val lastProbeAt: Long = 0L,
        val lastSwitchAt: Long = 0L,
    )

    data class Sample(
        val nowMs: Long,
        val lifecycle: String,
        val phase: String,
        val phaseSinceMs: Long = 0L,
        val endCode: String = "",
        val errorCode: String = "",
        val lastErrorKind: String = "",
        val authFailCode: Int = 0,
        val authFatalThisDial: Boolean = false,
        val transportSwitchNode: Boolean = false,
        val transportSwitchReason: String = "",
        val sessionWanted: Boolean = false,
    )

    data class Result(
        val trigger: String?,
        val memory: Memory,
    )

    /**
     * The transport-switch path is checked first, so when both paths are allowed only
     * transport_switch fires. Example: lastProbeAt 100_000 and nowMs 130_000 give 30_000 < 45_000,
     * so the result is null with memory unchanged.
     */
    fun evaluate(sample: Sample, memory: Memory = Memory()): Result {
        if (isCertPin(sample)) {
            return Result(null, memory)
        }
        if (sample.sessionWanted && transportSwitchAllowed(sample)) {
            // The phase start time is part of the key, so a new phase with the same reason
            // produces a new key and can fire again.
            val key = "ts|${sample.transportSwitchReason.trim()}|${sample.phaseSinceMs}"
            // Duplicate suppression only applies when phaseSinceMs is positive; with 0 the same
            // key may fire again once both cooldowns have passed.
            if (sample.phaseSinceMs > 0L && key == memory.probedEndKey) {
                return Result(null, memory)
            }
            if (inCooldown(memory.lastProbeAt, sample.nowMs, PROBE_COOLDOWN_MS)) {
                return Result(null, memory)
            }
            // Switch cooldown is NodeSelect.SWITCH_COOLDOWN_MS (100_000 ms). It counts from
            // lastSwitchAt, which evaluate never sets.
            if (inCooldown(memory.lastSwitchAt, sample.nowMs, NodeSelect.SWITCH_COOLDOWN_MS)) {
                return Result(null, memory)
            }
            // Only probedEndKey and lastProbeAt change; lastSwitchAt is carried over as is.
            return Result(
                TRIGGER_TRANSPORT_SWITCH,
                memory.copy(
                    probedEndKey = key,
                    lastProbeAt = sample.nowMs,
                ),
            )
        }
        if (sample.sessionWanted && coreAllows(sample)) {
            val key = endKey(sample)
            if (sample.phaseSinceMs > 0L && key == memory.probedEndKey) {
                return Result(null, memory)
            }
            if (inCooldown(memory.lastProbeAt, sample.nowMs, PROBE_COOLDOWN_MS)) {
                return Result(null, memory)
            }
            if (inCooldown(memory.lastSwitchAt, sample.nowMs, NodeSelect.SWITCH_COOLDOWN_MS)) {
                return Result(null, memory)
            }
            return Result(
                TRIGGER_SESSION_END,
                memory.copy(
                    probedEndKey = key,
                    lastProbeAt = sample.nowMs,
                ),
            )
        }
        return Result(null, memory)
    }

    /**
     * Returns false if the session is not wanted, auth is blocked, or the server id changed
     * between the start of the probe and now. Otherwise it defers to commitExcluded.
     */
    fun mayCommitSwitch(
        sessionWanted: Boolean,
        serverIdAtStart: String,
        serverIdNow: String,
        status: Sample,
        authBlocked: Boolean = false,
    ): Boolean {
        if (!sessionWanted || authBlocked) return false
        if (serverIdNow != serverIdAtStart) return false
        return !commitExcluded(status)
    }

    /**
     * Clock skew in endCode or errorCode counts as auth-terminal here, and it is also caught
     * through isRateOrSkew.
     */
    fun commitExcluded(sample: Sample): Boolean {
        if (isAuthTerminal(sample)) return true
        if (sample.endCode.trim() == END_SLEEP) return true
        if (isRateOrSkew(sample.lastErrorKind) || isRateOrSkew(sample.endCode)) return true
        if (sample.lifecycle.trim() == WAITING_NETWORK) return true
        val life = sample.lifecycle.trim()
        // An active phase blocks the commit unless the lifecycle is session_ended.
        return sample.phase == "active" && life != SESSION_LOST
    }

    /**
     * Delegates to NodeSelect.skipReason with its last argument fixed to false.
     */
    fun probeSkipReason(
        current: CloudNode,
        currentQ: NodeProbeQuality?,
        candidate: CloudNode,
        candidateQ: NodeProbeQuality?,
    ): String? =
        NodeSelect.skipReason(current, currentQ, candidate, candidateQ, false)

    fun userStillWantsSession(wantConnected: Boolean, userRequestedStop: Boolean): Boolean =
        wantConnected && !userRequestedStop

    private fun isRateOrSkew(raw: String): Boolean {
        val k = raw.trim()
        return k == KIND_RATE_LIMITED ||
            k == KIND_RATE_LIMITED_SHORT ||
            k == KIND_CLOCK_SKEW
    }

    /**
     * Clock skew is treated as terminal, the same as auth_fatal.
     */
    private fun isAuthTerminal(sample: Sample): Boolean {
        val end = sample.endCode.trim()
        val err = sample.errorCode.trim()
        return sample.authFatalThisDial ||
            end == "auth_fatal" ||
            err == "auth_fatal" ||
            end == KIND_CLOCK_SKEW ||
            err == KIND_CLOCK_SKEW
    }

    /**
     * The reason field is only consulted when transportSwitchNode is set.
     */
    fun isCertPin(sample: Sample): Boolean =
        sample.lastErrorKind.trim() == KIND_CERT_PIN_MISMATCH ||
            (sample.transportSwitchNode &&
                sample.transportSwitchReason.trim() == KIND_CERT_PIN_MISMATCH)

    fun transportSwitchAllowed(sample: Sample): Boolean {
        if (!sample.transportSwitchNode) return false
        if (isCertPin(sample)) return false
        if (isAuthTerminal(sample)) return false
        if (isRateOrSkew(sample.lastErrorKind) || isRateOrSkew(sample.endCode)) return false
        if (sample.endCode.trim() == END_SLEEP) return false
        if (sample.lifecycle.trim() == WAITING_NETWORK) return false
        return true
    }

    /**
     * Only lastErrorKind values auth_rate_limited and clock_skew block here; rate_limited and
     * endCode kinds are not checked. Order matters: session_ended returns true even during an
     * active phase. Example: lifecycle reconnect_wait, endCode timeout, phase connecting gives
     * true, while the same sample with a blank endCode gives false.
     */
    fun coreAllows(sample: Sample): Boolean {
        val err = sample.lastErrorKind.trim()
        if (err == KIND_RATE_LIMITED || err == KIND_CLOCK_SKEW) return false
        if (sample.endCode.trim() == END_SLEEP) return false
        val life = sample.lifecycle.trim()
        if (life == WAITING_NETWORK) return false
        if (life == SESSION_LOST) return true
        if (sample.phase == "active") return false
        val endEmpty = sample.endCode.isBlank()
        if (life == RECONNECT_WAIT && !endEmpty) return true
        if (sample.phase == "error" && !endEmpty) return true
        return false
    }

    /**
     * Produces, for example, "reconnect_wait|timeout|5000"; the surrounding values are trimmed but
     * phaseSinceMs is used as is.
     */
    fun endKey(sample: Sample): String =
        "${sample.lifecycle.trim()}|${sample.endCode.trim()}|${sample.phaseSinceMs}"

    fun clearProbeCooldown(memory: Memory): Memory =
        memory.copy(probedEndKey = "", lastProbeAt = 0L)

    /**
     * Example: since 100_000 with window 45_000 gives true at 144_999 and false at 145_000. If
     * nowMs is earlier than since, the difference is negative, so the window still counts as
     * active.
     */
    private fun inCooldown(since: Long, nowMs: Long, windowMs: Long): Boolean =
        since > 0L && nowMs - since < windowMs
}
