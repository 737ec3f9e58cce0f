/*
 * Keeps the end state of a terminal session for the whole process, so a failed or fatally rejected
 * session keeps showing as an error and automatic reconnects stay blocked until the user connects
 * again. armIfTerminal records terminal statuses, restore rearms from a saved code, and
 * rememberFatal tracks fatal auth details. overlay rewrites later non-live statuses with the held
 * state. Every write happens under the object's monitor, and the volatile fields allow reads
 * without the lock. clearForUserConnect empties the hold and sets userConnectInFlight, which makes
 * arming and rememberFatal ignore input until the new dial reports connecting or active, or
 * endUserConnect runs.
 */
package com.ellerel.app.core

object AuthHold {

    /**
     * Message key that overlay uses when the held codes indicate clock skew; it replaces any stop
     * or fatal message.
     */
    const val CLOCK_SKEW_MESSAGE_KEY: String = "auth.clock_skew"

    @Volatile var endCode: String = ""
        private set
    @Volatile var errorCode: String = ""
        private set
    @Volatile var authFailCode: Int = 0
        private set
    @Volatile var clockOffsetMs: Long = 0L
        private set
    @Volatile var fatalReason: String? = null
        private set
    @Volatile var fatalAuthCode: Int? = null
        private set
    @Volatile var fatalAuthFailCode: Int = 0
        private set
    /**
     * Last token reported by rememberFatal. It is only read and written under the lock, so it is
     * not volatile.
     */
    private var lastPersistToken: String? = null
    @Volatile var stopKind: String = ""
        private set
    @Volatile var armed: Boolean = false
        private set

    @Volatile var userConnectInFlight: Boolean = false
        private set

    /**
     * Rises by one on each clearForUserConnect and returns to zero only in resetForTest.
     */
    @Volatile var generation: Int = 0
        private set

    /**
     * Held codes are checked as if the phase were "error", so the result depends only on armed,
     * the pending flag and the stored codes.
     */
    fun blocksAutomatic(): Boolean = synchronized(this) {
        armed && !userConnectInFlight &&
            ReconnectPolicy.isTerminalSession("error", endCode, errorCode, authFailCode)
    }

    fun clearFatalReason() = synchronized(this) {
        fatalReason = null
        fatalAuthCode = null
        fatalAuthFailCode = 0
        lastPersistToken = null
    }

    /** A user connect that failed before the core reported connecting no longer holds the UI. */
    fun endUserConnect() = synchronized(this) { userConnectInFlight = false }

    /**
     * Rearms from a code alone and leaves authFailCode and the fatal fields untouched. Blank or
     * non-terminal codes after trimming, or the code already armed, change nothing.
     */
    fun restore(code: String): Unit = synchronized(this) {
        if (userConnectInFlight) return
        val c = code.trim()
        if (!ReconnectPolicy.isTerminalCode(c)) return
        if (armed && endCode == c) return
        endCode = c
        errorCode = c
        armed = true
    }

    fun clearForUserConnect() = synchronized(this) {
        endCode = ""
        errorCode = ""
        authFailCode = 0
        clockOffsetMs = 0L
        fatalReason = null
        fatalAuthCode = null
        fatalAuthFailCode = 0
        lastPersistToken = null
        stopKind = ""
        armed = false
        userConnectInFlight = true
        generation++
        SessionEndLog.reset()
    }

    /**
     * Returns true only when the normalized reason, the effective auth code and the fail code form
     * a new combination. A null authCode or zero authFailCode keeps the earlier value, so reason
     * "x" with nothing else gives token "x||0", and repeating that call returns false.
     */
    fun rememberFatal(reason: String?, authCode: Int?, authFailCode: Int): Boolean = synchronized(this) {
        if (userConnectInFlight) return false
        val n = AuthRetryUi.normalizeReason(reason) ?: return false
        fatalReason = n
        if (authCode != null) fatalAuthCode = authCode
        if (authFailCode != 0) fatalAuthFailCode = authFailCode
        val token = "$n|${fatalAuthCode ?: ""}|$fatalAuthFailCode"
        if (token == lastPersistToken) return false
        lastPersistToken = token
        return true
    }

    fun armIfTerminal(st: SessionStatus): Boolean = synchronized(this) {
        if (userConnectInFlight) {
            // While a user connect is pending, terminal statuses are ignored, since they may come
            // from the previous session. The hold reopens once the new dial reports connecting or
            // active, or once the connect fails (endUserConnect).
            if (st.phase == "connecting" || st.phase == "active") userConnectInFlight = false
            return false
        }
        if (!ReconnectPolicy.isTerminalSession(
                st.phase,
                st.endCode,
                st.errorCode,
                st.authFailCode,
                st.authFatalThisDial,
                st.authAction,
            )
        ) return false

        // An empty persist code means there is nothing to hold, so the status is not armed.
        val code = ReconnectPolicy.persistCode(
            st.endCode,
            st.errorCode,
            st.authFailCode,
            st.authFatalThisDial,
            st.authAction,
        )
        if (code.isEmpty()) return false

        // Repeated statuses with the same code return false, so callers act once per new terminal
        // code.
        val changed = !armed || endCode != code
        endCode = code
        errorCode = st.errorCode.ifBlank { code }
        authFailCode = st.authFailCode
        clockOffsetMs = st.clockOffsetMs
        // stopKind and the fatal fields are only replaced by present values, so earlier details
        // survive statuses that lack them.
        if (st.authStopKind.isNotBlank()) stopKind = st.authStopKind
        if (st.authFatalReason != null) {
            fatalReason = st.authFatalReason
            if (st.authCode != null) fatalAuthCode = st.authCode
            if (st.authFailCode != 0) fatalAuthFailCode = st.authFailCode
        }
        armed = true
        return changed
    }

    fun overlay(st: SessionStatus): SessionStatus {
        val (hCode, hError, hFail, hSkew, hReason, hAuth, hAF) = synchronized(this) {
            // These returns leave overlay itself, so live phases, an unarmed hold or a pending
            // user connect pass the status through unchanged.
            if (!armed || userConnectInFlight) return st
            if (st.phase == "active" || st.phase == "connecting") return st
            Overlay(
                endCode, errorCode.ifBlank { endCode }, authFailCode, clockOffsetMs,
                fatalReason, fatalAuthCode, fatalAuthFailCode,
            )
        }

        val skew = ReconnectPolicy.isClockSkew(hCode, hError)
        var reason = st.authFatalReason ?: hReason
        var code = st.authCode ?: hAuth
        val fail = if (st.authFailCode != 0) st.authFailCode else hAF
        // Without skew, a stop-kind key wins over a fatal key. If neither exists, the status's own
        // message is kept.
        var msg: String? = when {
            skew -> null
            else -> {
                val stop = AuthRetryUi.stopKindMessageKey("stop", st.authStopKind.ifBlank { stopKind })
                stop ?: AuthRetryUi.fatalMessageKey(reason, code, fail)
            }
        }
        // The status's own offset wins unless it is zero.
        val off = if (st.clockOffsetMs != 0L) st.clockOffsetMs else hSkew
        if (skew) msg = CLOCK_SKEW_MESSAGE_KEY
        else if (msg == null) msg = st.message

        // Phase and codes always come from the hold, while the reason and auth code prefer the
        // status's values.
        return st.copy(
            phase = "error",
            message = msg,
            endCode = hCode,
            errorCode = hError,
            authFailCode = fail,
            clockOffsetMs = off,
            authFatalReason = reason,
            authCode = code,
        )
    }

    /**
     * Unlike clearForUserConnect, this also clears the pending flag and zeroes generation.
     */
    fun resetForTest() = synchronized(this) {
        endCode = ""
        errorCode = ""
        authFailCode = 0
        clockOffsetMs = 0L
        fatalReason = null
        fatalAuthCode = null
        fatalAuthFailCode = 0
        lastPersistToken = null
        stopKind = ""
        armed = false
        userConnectInFlight = false
        generation = 0
        SessionEndLog.reset()
    }

    /** Snapshot of the held terminal state, taken under the lock. */
    private data class Overlay(
        val endCode: String,
        val errorCode: String,
        val authFailCode: Int,
        val clockOffsetMs: Long,
        val fatalReason: String?,
        val fatalAuthCode: Int?,
        val fatalAuthFailCode: Int,
    )
}
