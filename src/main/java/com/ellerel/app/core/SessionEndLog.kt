package com.ellerel.app.core

/** Formats one log line per distinct session-end / error state. */
object SessionEndLog {
    const val TAG = "ElleRelSession"

    /** Pure formatter. */
    fun line(st: SessionStatus): String =
        "session end phase=${st.phase} end_code=${st.endCode} " +
            "clock_offset_ms=${st.clockOffsetMs} error_code=${st.errorCode} " +
            "auth_fail_code=${st.authFailCode}"

    @Volatile
    private var lastKey: String = ""

    fun shouldLog(st: SessionStatus): Boolean {
        // Only ending phases log, and only when an end code, error code or auth failure code is
        // set.
        if (st.phase != "error" && st.phase != "idle" && st.phase != "disconnecting") return false
        return st.endCode.isNotEmpty() || st.errorCode.isNotEmpty() || st.authFailCode != 0
    }

    /**
     * Returns the formatted line (dedupe identical terminal snapshots) or null
     * if nothing to log or this state was already emitted.
     */
    @Synchronized
    fun consume(st: SessionStatus): String? {
        if (!shouldLog(st)) return null
        val key =
            "${st.phase}|${st.endCode}|${st.errorCode}|${st.authFailCode}|${st.clockOffsetMs}"
        // Only consecutive duplicates are suppressed; the sequence A, B, A logs three times.
        if (key == lastKey) return null
        lastKey = key
        return line(st)
    }

    /** Clears the dedupe key so the next state logs again. */
    @Synchronized
    fun reset() {
        // A built key always contains "|", so the empty string never matches one.
        lastKey = ""
    }
}
