package com.ellerel.app.vpn

import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.i18n.StatusCopy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current [SessionStatus] for the UI and owns app-level VPN intent.
 */
object VpnBridge {
    private val _status = MutableStateFlow(SessionStatus())
    val status: StateFlow<SessionStatus> = _status.asStateFlow()
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()
    private val _lastDisconnectNote = MutableStateFlow("")
    val lastDisconnectNote: StateFlow<String> = _lastDisconnectNote.asStateFlow()
    private val _lastDisconnectAt = MutableStateFlow(0L)
    val lastDisconnectAt: StateFlow<Long> = _lastDisconnectAt.asStateFlow()
    /** Optional UI-facing error copy; null when there is none. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Host of the last connect attempt. */
    @Volatile
    var lastHost: String = ""

    /** Single path for every `SessionStatus` update; each one is also passed to [ConnectionJournal]. */
    fun publishStatus(st: SessionStatus) {
        // Every update reaches the journal first, including ones equal to the current status.
        ConnectionJournal.observe(st)
        // Read before the assignment at the end; moving that assignment earlier makes wasActive
        // always match st.
        val prev = _status.value
        // Remember this session reached a live state, so a later non-active state
        // can be treated as a drop, not a failed first attempt.
        if (st.isActive) sawActive = true
        // Detect mid-session death: we previously reported active and now leave
        // the active state. Record a disconnect reason, except when the user
        // deliberately disconnected.
        val wasActive = prev.isActive
        // "connecting" counts as a loss too, so a reconnect after a live session is recorded as a
        // drop.
        val cameFromUnexpectedLoss = st.phase == "error" || st.phase == "idle" || st.phase == "connecting"
        if (sawActive && wasActive && cameFromUnexpectedLoss && !userRequestedStop) {
            rememberDisconnect(StatusCopy.disconnectReason(st.message))
        }
        // Only non-blank errors are kept, and a later non-error status does not clear it; only
        // setError or clearError do.
        if (st.phase == "error" && st.message.isNotBlank()) {
            _lastError.value = st.message
        }
        _status.value = st
    }

    fun setRunning(value: Boolean) {
        // `running` means "the service/tunnel is active". It is suppressed
        // while an auth hold blocks automatic connects.
        val was = _running.value
        // While an auth hold blocks automatic connects, running stays false even when true is
        // requested, and the service gets that suppressed value.
        _running.value = value && !AuthHold.blocksAutomatic()
        ElleRelService.setRunning(_running.value)
        // Observed start-then-stop after a live session still counts as a drop,
        // unless the user stopped it or an auth hold is active.
        if (was && !value && sawActive && !userRequestedStop &&
            !AuthHold.blocksAutomatic()) {
            // This checks the requested value, not the stored one, so a stop requested under a
            // hold is still tested here.
            rememberDisconnect(StatusCopy.encode("vpn.sys_dropped"))
        }
        // Once the service has stopped, the next session must start fresh.
        if (!value) sawActive = false
    }

    /** Record why a session dropped; blank notes are ignored. */
    fun rememberDisconnect(note: String) {
        val trimmed = note.trim()
        if (trimmed.isEmpty()) return
        // The timestamp is refreshed even when the note repeats, so a repeated drop still moves
        // lastDisconnectAt.
        _lastDisconnectAt.value = System.currentTimeMillis()
        if (_lastDisconnectNote.value == trimmed) return
        _lastDisconnectNote.value = trimmed
    }

    fun setError(msg: String?) {
        // Blank text is stored as null, matching the "no error" state.
        _lastError.value = msg?.takeIf { it.isNotBlank() }
        // Every failure path reports here (SessionModel.fail, a refused consent, a core start
        // error): it ends the user connect in flight, so the tick stops holding "Connecting…".
        AuthHold.endUserConnect()
    }

    fun clearError() {
        _lastError.value = null
    }

    /** Set when a session connected; cleared when the service stops (drop vs first-attempt fail). */
    @Volatile private var sawActive: Boolean = false

    /**
     * Pending connect config JSON — set on connect start, cleared on user disconnect.
     */
    @Volatile var pendingConfigJson: String? = null

    /**
     * Set when the user deliberately disconnects; cleared when a new connect starts.
     */
    @Volatile var userRequestedStop: Boolean = false

    /** Mark that the next stop was user-initiated (disconnect tap). */
    fun markUserDisconnect() {
        userRequestedStop = true
        pendingConfigJson = null
        // Disarm the void device gate along with the profile.
        voidMode = false
        // userRequestedStop is already set here, so publishStatus and setRunning will not add a
        // drop note on the stop that follows.
        rememberDisconnect(StatusCopy.encode("vpn.user_disconnect"))
    }

    /** Fresh state for tests. */
    internal fun resetForTest() {
        _status.value = SessionStatus()
        _running.value = false
        _lastDisconnectNote.value = ""
        _lastDisconnectAt.value = 0L
        _lastError.value = null
        pendingConfigJson = null
        userRequestedStop = false
        lastHost = ""
        voidMode = false
        sawActive = false
    }

    /**
     * Called when the user starts a new manual connect. Clears the sticky stop
     * and the prior error, and records the config and host.
     */
    fun markConnectStart(configJson: String, host: String) {
        // Re-enables drop detection for this session.
        userRequestedStop = false
        pendingConfigJson = configJson
        lastHost = host
        clearError()
    }

    /** Void device gate state; cleared on user disconnect. */
    @Volatile var voidMode: Boolean = false
}
