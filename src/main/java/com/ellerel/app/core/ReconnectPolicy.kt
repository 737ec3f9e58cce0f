package com.ellerel.app.core

object ReconnectPolicy {
    const val AUTH_FATAL = "auth_fatal"
    const val CLOCK_SKEW = "clock_skew"

    const val CLOCK_SKEW_STOPS = false

    /**
     * End codes that persistCode maps to auth_fatal.
     */
    val TERMINAL_END_CODES = setOf(AUTH_FATAL)

    /** HTTP auth statuses treated as terminal. */
    val TERMINAL_AUTH_CODES = setOf(400, 401, 402, 403, 409, 425, 426)

    /** HTTP auth statuses treated as retryable. */
    val RETRYABLE_AUTH_CODES = setOf(429, 503)

    /**
     * A persisted `auth_fatal` end_code is considered stale when the most recent
     * failure was a *retryable* status (429/503), so it must not block recovery.
     */
    fun isStaleHold(persistedEnd: String, failCode: Int): Boolean =
        persistedEnd.trim() == AUTH_FATAL && failCode in RETRYABLE_AUTH_CODES

    fun isClockSkew(endCode: String, errorCode: String): Boolean =
        endCode.trim() == CLOCK_SKEW || errorCode.trim() == CLOCK_SKEW

    fun isTerminalCode(code: String): Boolean =
        code.trim() in TERMINAL_END_CODES

    fun isTerminalSession(
        phase: String,
        endCode: String,
        errorCode: String,
        authFailCode: Int = 0,
        authFatalThisDial: Boolean = false,
        authAction: String = "",
    ): Boolean {
        // Only the settled phases "error" and "idle" can be terminal; every other phase returns
        // false before any code is inspected.
        if (phase != "error" && phase != "idle") return false
        // A "stop" auth action is authoritative regardless of the session end code.
        if (authAction.trim() == "stop") return true
        if (authFatalThisDial) return true
        // Either field carrying auth_fatal is enough, and surrounding whitespace is ignored.
        return endCode.trim() == AUTH_FATAL || errorCode.trim() == AUTH_FATAL
    }

    /**
     * user_initiated always wins; otherwise reconnect only when the session
     * is not terminal.
     */
    fun allowAutomaticReconnect(
        userInitiated: Boolean,
        phase: String,
        endCode: String,
        errorCode: String = "",
        authFailCode: Int = 0,
        authFatalThisDial: Boolean = false,
    ): Boolean {
        if (userInitiated) return true
        return !isTerminalSession(phase, endCode, errorCode, authFailCode, authFatalThisDial)
    }

    fun persistCode(
        endCode: String,
        errorCode: String,
        authFailCode: Int,
        authFatalThisDial: Boolean = false,
        authAction: String = "",
    ): String {
        // Clock skew is checked first, so a skew end never persists auth_fatal even when the other
        // code is terminal.
        if (isClockSkew(endCode, errorCode)) return ""
        if (isTerminalCode(endCode) || isTerminalCode(errorCode)) return AUTH_FATAL
        if (authFatalThisDial) return AUTH_FATAL
        return if (authAction.trim() == "stop") AUTH_FATAL else ""
    }

    fun showClockSkew(endCode: String, errorCode: String, message: String = ""): Boolean {
        if (isClockSkew(endCode, errorCode)) return true
        val m = message.trim().removePrefix("key:")
        // Matches the bare key or the key followed by "|" arguments, so "key:auth.clock_skew|120"
        // counts but "auth.clock_skewed" does not.
        return m == "auth.clock_skew" || m.startsWith("auth.clock_skew|")
    }
}
