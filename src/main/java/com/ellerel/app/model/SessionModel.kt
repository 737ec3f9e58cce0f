/*
 * Drives the VPN session state shown in the UI. It holds a SessionUiState flow and polls the
 * native core's status JSON every 500 ms in tick(), merging that status with AuthHold, VpnBridge
 * and the service's running flag into one display status. Connect requests go through
 * connectFromApp, which checks subscription, credentials, void mode, ads and node choice, then
 * hands off to connectToNode. connectToNode builds the config, pushes node candidates to the core
 * and starts ElleRelService once VPN consent is granted. After each state merge, tick runs
 * path-note expiry, cert-pin recovery, core node-switch following and Auto-mode reselection;
 * cert-pin recovery stands aside while a reselect is busy. Disconnect, server changes, unlock
 * reassertion and first-entry auto-connect each cancel or re-enter the same connect path.
 */
package com.ellerel.app.model

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.ellerel.app.ads.RewardedAdGate
import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.NodeCatalog
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.AuthRetryUi
import com.ellerel.app.core.AutoReselect
import com.ellerel.app.core.CandidateStore
import com.ellerel.app.core.CertPinRecovery
import com.ellerel.app.core.ConnectConfigUi
import com.ellerel.app.core.CoreNodeState
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.NodeCandidates
import com.ellerel.app.core.ProductVersion
import com.ellerel.app.core.ReconnectPolicy
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.core.SessionUiLogic
import com.ellerel.app.data.DefaultServers
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.net.VpnReconnectMonitor
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.vpn.ElleRelService
import com.ellerel.app.vpn.VoidVpnGate
import com.ellerel.app.vpn.VpnBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * app is used for service intents, VPN consent and CandidateStore. scope hosts the tick loop and
 * every launched job, so cancelling it stops all of them. reselectHooks, when given, replaces the
 * probe, stop and connect steps of an auto-reselect.
 */
class SessionModel(
    private val app: Application,
    private val appModel: AppModel,
    private val prefs: PrefsStore,
    private val scope: CoroutineScope,
    private val reselectHooks: AutoReselectHooks? = null,
) {
    /**
     * Every writer goes through update{}, which retries on contention. This lets copies made by
     * the tick loop and the connect paths merge instead of overwriting each other, but it means
     * the update lambdas may run more than once.
     */
    internal val _state = MutableStateFlow(SessionUiState())
    val state: StateFlow<SessionUiState> = _state.asStateFlow()

    /**
     * Node id the session last dialed or followed. It is set by connectToNode, by a change in the
     * core's current node and by core node switches. Cert-pin recovery and auto-reselect treat it
     * as the current node; it is null until one of those sets it.
     */
    private var lastAutoConnectedNodeId: String? = null
    /**
     * Pin of the node last dialed or switched to. Cert-pin recovery compares it with the pin after
     * a refresh. It stays empty until a connect or switch supplies a non-empty pin.
     */
    private var lastConnectedPin: String = ""
    /**
     * True while an auto-reselect job runs. It blocks new reselects and cert-pin recovery, and it
     * is cleared in the job's finally block, also on cancellation.
     */
    private var autoReselectBusy = false
    /**
     * Handle of the running reselect job, so disconnect and server changes can cancel it.
     */
    private var autoReselectJob: Job? = null
    /**
     * State that AutoReselect.evaluate carries from tick to tick. It is replaced by each decision,
     * stamped with lastSwitchAt when a switch commits, and partly reset by clearAutoProbeCooldown.
     */
    private var autoReselectMemory = AutoReselect.Memory()
    /**
     * Split-route reconnect gate. Connect requests may be answered DEFER. consumeOnActive is asked
     * when the session turns active, and a true answer launches one follow-up connect. drop is
     * called once the session has settled idle or in error.
     */
    private val splitReconnect = SplitReconnectGate()
    /** Время, до которого показывается заметка о смене пути (core node_switched). */
    private var pathNoteUntil = 0L
    /**
     * Set by beginConnectingUi and cleared once connectFromApp passes the split gate, or on
     * disconnect. It is handed to the split gate together with userConnecting when the gate
     * decides whether to defer.
     */
    private var connectContinuationAllowed = false
    /** Last split echo we logged; cleared when status_json agrees again. */
    private var splitEchoLogged: Boolean? = null
    /** Соединение хотя бы раз было protected для ТЕКУЩЕГО намерения
     *  Connect. Сбрасывается на каждом новом намерении (beginConnectingUi).
     *  Гасит "Reconnecting" до ПЕРВОГО успеха, чтобы холодный коннект
     *  не показывал ложный reconnecting. */
    private var establishedThisAttempt = false

    /**
     * Both collectors live as long as scope does.
     */
    init {
        // Any change in the routeSplit choice resets the logged echo, so a new mismatch with the
        // core is logged again.
        scope.launch {
            appModel.state
                .map { it.routeSplit }
                .distinctUntilChanged()
                .collect { splitEchoLogged = null }
        }
        // A new node list or selection is pushed to the core while the tunnel is wanted or running.
        scope.launch {
            // distinctUntilChanged lets only changed values reach the collector, so equal
            // consecutive emissions are handled once.
            MappedFlow(appModel.state)
                .distinctUntilChanged()
                .collect(NodeSelectionCollector(this@SessionModel))
        }
    }

    /**
     * Seeds the UI at once from NativeCore and VpnBridge, then restores persisted auth holds and
     * disconnect notes in a coroutine, and finally makes sure the tick loop runs. Calling it again
     * repeats the refresh but does not start a second loop.
     */
    fun onAppear() {
        _state.update {
            it.copy(
                nativeVersion = NativeCore.version(),
                nativeAvailable = NativeCore.available,
                lastDisconnectNote = VpnBridge.lastDisconnectNote.value,
                lastDisconnectAt = VpnBridge.lastDisconnectAt.value,
            )
        }
        // snapshot suspends, so the persisted values are read inside a coroutine rather than on
        // the caller.
        scope.launch {
            val saved = prefs.snapshot()
            // Only a stored fatal reason that normalizeReason maps to a value re-arms AuthHold,
            // along with the stored auth and fail codes. A null or unmapped reason restores
            // nothing.
            AuthRetryUi.normalizeReason(saved.authFatalReason)?.let { mapped ->
                AuthHold.restore("auth_fatal")
                AuthHold.rememberFatal(mapped, saved.authFatalAuthCode, saved.authFatalFailCode)
            }
            _state.update { st ->
                val liveNote = VpnBridge.lastDisconnectNote.value
                // Only a terminal end code is restored into AuthHold. In that case the clock-skew
                // check can replace errorText with the auth.clock_skew key; in every other case
                // errorText keeps its current value.
                val restoredTerminal = ReconnectPolicy.isTerminalCode(saved.authTerminalEnd)
                if (restoredTerminal) {
                    AuthHold.restore(saved.authTerminalEnd)
                }
                val restoredError =
                    if (restoredTerminal) {
                        if (ReconnectPolicy.isClockSkew(saved.authTerminalEnd, saved.authTerminalEnd)) {
                            "auth.clock_skew"
                        } else {
                            st.errorText
                        }
                    } else {
                        st.errorText
                    }
                st.copy(
                    status = AuthRetryUi.applyPersistedFatal(
                        st.status,
                        saved.authFatalReason,
                        saved.authFatalAuthCode,
                        saved.authFatalFailCode,
                    ),
                    errorText = restoredError,
                    coverH3Enabled = true,
                    autoConnect = saved.autoConnect,
                    voidVpn = FeatureFlags.voidVpnEnabled && saved.voidVpn,
                    lastDisconnectNote = liveNote.takeIf { it.isNotBlank() }
                        ?: saved.lastDisconnectNote.takeIf { it.isNotBlank() }
                        ?: st.lastDisconnectNote,
                    lastDisconnectAt = liveNote
                        .takeIf { it.isNotBlank() }
                        ?.let { VpnBridge.lastDisconnectAt.value }
                        ?: saved.lastDisconnectAt.takeIf { it > 0L }
                        ?: st.lastDisconnectAt,
                )
            }
        }
        startTicking()
    }

    /**
     * The app's one status loop. Repeated starts (onAppear, or a session started without the UI
     * by ElleRelService) share it. It ticks every 500 ms until the scope is cancelled.
     */
    fun startTicking() {
        if (tickJob == null) {
            tickJob = scope.launch {
                // The loop has no exit of its own. It ends only when scope is cancelled, which
                // interrupts delay.
                while (true) {
                    tick()
                    delay(500)
                }
            }
        }
    }

    /**
     * One poll. It parses the core status, overlays the auth hold, publishes to VpnBridge and
     * recomputes running and protected, then merges everything into the UI state. The
     * split-reconnect decision and the path, cert-pin, node-switch and reselect checks run after
     * that, because they read _state.value and must see this tick's merged state.
     */
    private fun tick() {
        val st = SessionStatus.fromJson(NativeCore.statusJson())
        noteSplitModeEcho(st)
        ElleRelService.noteObservedStatus(st)
        // AuthHold overlays the auth-fatal hold onto the raw core status.
        val displayStatus = AuthHold.overlay(st)
        VpnBridge.publishStatus(displayStatus)
        // While AuthHold blocks automatic actions, running is forced false even if the service is
        // up. That value is also written back to VpnBridge.
        val running = !AuthHold.blocksAutomatic() &&
            (ElleRelService.isRunning() || VpnBridge.running.value)
        VpnBridge.setRunning(running)
        val lastNote = VpnBridge.lastDisconnectNote.value
        // Void mode counts if either the bridge or the UI toggle has it on.
        val voidNow = VpnBridge.voidMode || _state.value.voidVpn
        // Taken before the update, so the transition to active-and-running can be detected after
        // it.
        val sessionRunning = _state.value.status.isActive && _state.value.vpnRunning
        // Protection depends on the overlaid phase, the running flag, void mode and the tunnel
        // ping state together. A running service alone is not enough.
        val protected = SessionUiLogic.isProtected(
            displayStatus.phase,
            running,
            voidNow,
            displayStatus.tunnelPingState,
        )
        // Value before this tick: the first success must not count as a re-establish.
        val established = establishedThisAttempt
        if (protected) establishedThisAttempt = true
        // Reconnecting is never shown while protected. Because established is the value from
        // before this tick, a cold connect cannot show reconnecting until at least one earlier
        // tick was protected.
        val reconnectingNow = !protected && SessionUiLogic.showReconnecting(
            established,
            displayStatus.message,
            displayStatus.phase,
            displayStatus.lifecycle,
        )

        _state.update { s ->
            val lang = appModel.state.value.language
            // Elapsed milliseconds since the connect started. With no attempt recorded (0) it is
            // Long.MAX_VALUE, so every grace window counts as expired. Example: a start 3000 ms
            // ago gives 3000, which is still under the 8000 ms stale-phase limit below.
            val connectGraceMs = if (connectStartedAt == 0L) {
                Long.MAX_VALUE
            } else {
                System.currentTimeMillis() - connectStartedAt
            }
            // A bridge error counts as a failure only once the core is inactive and nothing is
            // running.
            val bridgeFailed = VpnBridge.lastError.value != null && !displayStatus.isActive && !running
            var userConnecting = s.userConnecting
            // While AuthHold reports a user connect in flight, an error or idle core phase does
            // not end the connecting display and does not clear userConnecting.
            val authPreemptActive =
                AuthHold.userConnectInFlight && (displayStatus.phase == "error" || displayStatus.phase == "idle")
            // Outside that case, userConnecting clears when the core is active and running, when
            // the core reports error, or when the bridge has failed.
            if (!authPreemptActive &&
                (displayStatus.isActive && running || displayStatus.phase == "error" || bridgeFailed)
            ) {
                userConnecting = false
            }
            // holdConnecting keeps the connecting phase for the grace window that SessionUiLogic
            // decides. A bridge failure always cancels the hold.
            val holdConnecting = !bridgeFailed && SessionUiLogic.shouldHoldConnecting(
                userConnecting,
                s.status.phase,
                running,
                displayStatus.phase,
                connectGraceMs,
            )
            // Once the hold has lapsed with nothing running, the core inactive and no error, the
            // user connect is abandoned.
            if (!holdConnecting && userConnecting && !running && !displayStatus.isActive &&
                displayStatus.phase != "error"
            ) {
                userConnecting = false
            }
            // The auth preempt keeps the previous status but shows it as connecting. An inactive
            // or not-running core outside error either holds connecting, falls back to idle after
            // 8 s of stale connecting or disconnecting, or passes through with its message
            // adjusted. An active running core, or any error, passes through unchanged.
            val status = when {
                authPreemptActive ->
                    s.status.copy(
                        phase = "connecting",
                        message = s.status.message.ifBlank { lang.t("home.connecting_sub") },
                    )
                (!displayStatus.isActive || !running) && displayStatus.phase != "error" -> when {
                    // The phase and held message stay, while lifecycle, retry timing, phase start
                    // and auth fields come from the core, so countdowns and auth details keep
                    // updating during the hold.
                    holdConnecting ->
                        s.status.copy(
                            phase = "connecting",
                            message = SessionUiLogic.freshAttemptMessage(
                                established,
                                SessionUiLogic.heldConnectMessage(
                                    s.status.message,
                                    displayStatus.phase,
                                    displayStatus.message,
                                    lang::t,
                                    displayStatus.lifecycle,
                                ),
                                displayStatus.lifecycle,
                            ),
                            lifecycle = displayStatus.lifecycle,
                            retryInMs = displayStatus.retryInMs,
                            retryAtMs = displayStatus.retryAtMs,
                            phaseSinceMs = displayStatus.phaseSinceMs,
                            lastErrorKind = displayStatus.lastErrorKind,
                            authCode = displayStatus.authCode,
                            authMessage = displayStatus.authMessage,
                            authFatalReason = displayStatus.authFatalReason,
                        )
                    // A stale connecting/disconnecting phase with nothing running falls back to idle.
                    !userConnecting &&
                        (displayStatus.phase == "connecting" || displayStatus.phase == "disconnecting") &&
                        !running &&
                        connectGraceMs > 8000 ->
                        displayStatus.copy(phase = "idle", message = s.errorText ?: lang.t("state.idle"))
                    else -> {
                        // freshAttemptMessage may rewrite the core message depending on whether
                        // this attempt was already established. A copy is made only when the text
                        // actually changes.
                        val fixed =
                            SessionUiLogic.freshAttemptMessage(
                                established,
                                displayStatus.message,
                                displayStatus.lifecycle,
                            )
                        if (fixed != displayStatus.message) {
                            displayStatus.copy(message = fixed)
                        } else {
                            displayStatus
                        }
                    }
                }
                else -> displayStatus
            }
            // reasserting survives only if the attempt was established before this tick. voidVpn
            // can be switched on by the bridge but never while the feature flag is off.
            var next = s.copy(
                status = status,
                vpnRunning = running,
                userConnecting = userConnecting,
                lastDisconnectNote = lastNote.ifBlank { s.lastDisconnectNote },
                lastDisconnectAt = if (lastNote.isNotBlank()) VpnBridge.lastDisconnectAt.value else s.lastDisconnectAt,
                voidVpn = FeatureFlags.voidVpnEnabled && (s.voidVpn || VpnBridge.voidMode),
                reconnecting = reconnectingNow,
                nativeAvailable = NativeCore.available,
                reasserting = if (established) s.reasserting else false,
            )
            // A bridge error becomes errorText only when none is set and the state is not
            // protected, so an existing message is never replaced.
            if (VpnBridge.lastError.value != null && next.errorText == null && !next.isProtected) {
                next = next.copy(errorText = VpnBridge.lastError.value)
            }
            next
        }
        // On the transition into active and running, the split gate may release one deferred
        // reconnect, which runs as a non-user connect.
        if (_state.value.status.isActive && _state.value.vpnRunning && !sessionRunning) {
            if (splitReconnect.consumeOnActive()) {
                scope.launch { connectFromApp(userInitiated = false) }
            }
        } else if (!_state.value.userConnecting &&
            !_state.value.vpnRunning &&
            (_state.value.status.phase == "error" || _state.value.status.phase == "idle")
        ) {
            // When the session has settled idle or in error with no user connect, any deferred
            // split reconnect is discarded.
            splitReconnect.drop()
        }
        // The note is saved on every tick while it is non-blank, not only when it changes.
        if (lastNote.isNotBlank()) {
            val at = VpnBridge.lastDisconnectAt.value
            scope.launch {
                prefs.saveLastDisconnect(lastNote, at)
            }
        }
        // These checks run after the update so they all see this tick's merged status.
        expirePathNote()
        considerCertPin()
        followCoreNodeSwitch(_state.value.status)
        considerAutoReselect()
    }

    /**
     * Core `node_switched` + `node_current` → UI note.
     * App не выбирает путь, только отображает и уведомляет.
     */
    private fun followCoreNodeSwitch(st: SessionStatus) {
        // Each node is passed as an id and host pair, with a missing host given as an empty
        // string, for CoreNodeState to resolve the current node.
        val nodes = appModel.state.value.nodes.map { it.id to (it.host ?: "") }
        val currentId = CoreNodeState.currentNode(st, nodes)
        // The node id is logged and stored only when it changes; the same id on later ticks does
        // nothing.
        if (currentId != null && currentId != _state.value.currentNodeId) {
            Log.i(TAG, "current node ${_state.value.currentNodeId}->$currentId (node_current=${st.nodeCurrent})")
            lastAutoConnectedNodeId = currentId
            _state.update { it.copy(currentNodeId = currentId) }
        }
        val switched = st.nodeSwitched
        // seq must exceed the last surfaced value, so a switch record that stays in the status
        // JSON across ticks produces one note. A blank target is ignored. Because the counter
        // starts at 0, a seq of 0 is never surfaced.
        if (switched != null && switched.seq > uiNodeSwitchSeq && !switched.to.isNullOrBlank()) {
            uiNodeSwitchSeq = switched.seq
            val toNode = appModel.state.value.nodes.firstOrNull { it.id == switched.to }
            lastAutoConnectedNodeId = switched.to
            toNode?.resolvedPin()?.takeIf { it.isNotEmpty() }?.let { lastConnectedPin = it }
            toNode?.host?.trim()?.takeIf { it.isNotEmpty() }?.let { VpnBridge.lastHost = it }
            val lang = appModel.state.value.language
            val fromLabel =
                appModel.state.value.nodes.firstOrNull { it.id == switched.from }?.displayName(lang)
                    ?: switched.from
            val toLabel = toNode?.displayName(lang) ?: switched.to
            Log.i(TAG, "core node_switched seq=${switched.seq} ${switched.from}->${switched.to} reason=${switched.reason}")
            publishPathNote("${lang.t("home.path_pick")}: $fromLabel→$toLabel (${switched.reason})")
            // The switch target becomes current only when the core gave no node_current; otherwise
            // the lookup above already decided it.
            if (st.nodeCurrent.isNullOrBlank()) {
                _state.update { it.copy(currentNodeId = switched.to) }
            }
        }
    }

    // Last core node_switched seq we already surfaced (so each switch fires once).
    private var uiNodeSwitchSeq = 0L

    /**
     * Send the candidate list to native (`set_node_candidates`) together with
     * the auto-switch policy. [currentId] is the node to start on.
     */
    internal fun pushNodeCandidates(currentId: String?, dialHost: String? = null, fixedNode: CloudNode? = null) {
        // Called with the dialed node from connectToNode and again after a cert-pin refresh. In
        // Auto mode, hosts lists every online node's host without its port. Example: online hosts
        // a:443 and b with dial host c remember [a, b, c]; with a fixed selection only [c] is
        // remembered.
        val st = appModel.state.value
        val autoMode = st.selectedServerId == "auto"
        // Only online nodes become candidates. When fixedNode is not given, it is looked up by
        // currentId in the full node list, not just among the online ones.
        val nodes = NodeCatalog.online(st.nodes)
        val json = NodeCandidates.json(
            autoMode,
            nodes,
            currentId,
            appModel.nodeQualities(),
            defaultPort = DefaultServers.DEFAULT_PORT,
            fixedNode = fixedNode ?: st.nodes.firstOrNull { it.id == currentId },
        )
        // Auto hands the core every online host; a fixed server gets none
        // besides the dial host.
        val hosts = if (autoMode) nodes.mapNotNull { it.host?.substringBefore(':') } else emptyList()
        NodeCandidates.rememberHosts(hosts + listOfNotNull(dialHost))
        val policy = NodeCandidates.policyJson(autoMode)
        // The same JSON, policy and host list are saved to CandidateStore before the native calls.
        CandidateStore.save(
            app,
            CandidateStore.Snapshot(json, policy, hosts + listOfNotNull(dialHost)),
        )
        // The policy is set before the candidates. A negative rc from setNodeCandidates is logged
        // as a failure together with the core's last error; otherwise rc is logged as the
        // candidate count.
        val policyRc = NativeCore.setAutoSwitch(policy)
        val rc = NativeCore.setNodeCandidates(json)
        if (rc < 0) {
            Log.w(TAG, "set_node_candidates rc=$rc policy=$policyRc err=${NativeCore.lastError()}")
        } else {
            Log.i(TAG, "set_node_candidates mode=${if (autoMode) "smart" else "fixed"} count=$rc policy=$policyRc")
        }
    }

    /**
     * Logs a mismatch between the core's echoed split mode and the UI choice once per distinct
     * echoed value. Agreement resets the record so a later mismatch logs again.
     */
    private fun noteSplitModeEcho(st: SessionStatus) {
        if (!st.splitEchoDisagrees(appModel.state.value.routeSplit)) {
            splitEchoLogged = null
            return
        }
        if (splitEchoLogged == st.splitMode) return
        splitEchoLogged = st.splitMode
        Log.w(TAG, "split_mode status_json=${st.splitMode} ui=${appModel.state.value.routeSplit}")
    }

    /**
     * Clears the path note once its window has passed; a value of 0 means no note is showing.
     */
    private fun expirePathNote() {
        if (pathNoteUntil > 0L && System.currentTimeMillis() > pathNoteUntil) {
            pathNoteUntil = 0L
            _state.update { it.copy(pathDecisionNote = null) }
        }
    }

    /**
     * Example: a note published at t=1000 ms stays until the first tick after t=46000 ms. A newer
     * note restarts the window.
     */
    private fun publishPathNote(note: String) {
        pathNoteUntil = System.currentTimeMillis() + 45_000
        _state.update { it.copy(pathDecisionNote = note) }
    }

    /**
     * Feed the current status into [AutoReselect] (Auto mode only) and launch
     * a reselect when it returns a trigger.
     */
    private fun considerAutoReselect() {
        // The guards run in order: busy or user connecting, watchdog hold, non-Auto selection,
        // void mode, and a session the user no longer wants. Any of them skips the evaluation and
        // leaves the memory untouched.
        if (autoReselectBusy || _state.value.userConnecting) return
        if (CoreNodeState.holdWatchdog(_state.value.status)) return
        val st = appModel.state.value
        if (st.selectedServerId != "auto") return
        if (_state.value.voidVpn) return
        if (!AutoReselect.userStillWantsSession(
                ElleRelService.wantConnected,
                VpnBridge.userRequestedStop,
            )
        ) {
            return
        }

        val s = _state.value
        // sessionWanted is true because the guard above already confirmed it. elapsedRealtime is
        // monotonic, so wall-clock changes do not distort the timing.
        val sample = AutoReselect.Sample(
            nowMs = SystemClock.elapsedRealtime(),
            lifecycle = s.status.lifecycle,
            phase = s.status.phase,
            phaseSinceMs = s.status.phaseSinceMs,
            endCode = s.status.endCode,
            errorCode = s.status.errorCode,
            lastErrorKind = s.status.lastErrorKind,
            authFatalThisDial = s.status.authFatalThisDial,
            transportSwitchNode = s.status.transportSwitchNode,
            transportSwitchReason = s.status.transportSwitchReason,
            sessionWanted = true,
        )
        // The memory is replaced on every evaluation, even without a trigger, so whatever it
        // tracks carries over to the next tick.
        val decision = AutoReselect.evaluate(sample, autoReselectMemory)
        autoReselectMemory = decision.memory
        val trigger = decision.trigger ?: return
        // The selection captured here lets the job drop the switch if the user picks another
        // server while the probe runs.
        launchAutoReselect(trigger, appModel.state.value.selectedServerId)
    }

    /**
     * On a transport cert-pin mismatch, pull fresh pins from the portal,
     * re-push candidates and, when [CertPinRecovery] asks for a restart and
     * the selection is unchanged, restart the tunnel. One recovery at a time.
     */
    private fun considerCertPin() {
        val s = _state.value
        // The guards skip recovery while one is already running, while a reselect is busy, during
        // a user connect or watchdog hold, without a pin mismatch, when the user no longer wants
        // the session, or while the auth hold blocks automatic actions.
        if (certPinBusy || autoReselectBusy || s.userConnecting) return
        if (CoreNodeState.holdWatchdog(s.status)) return
        if (!CertPinRecovery.isMismatch(s.status)) return
        if (!AutoReselect.userStillWantsSession(ElleRelService.wantConnected, VpnBridge.userRequestedStop)) return
        if (AuthHold.blocksAutomatic()) return
        // The node the app last followed when the mismatch hit.
        val node = lastAutoConnectedNodeId ?: return
        val oldPin = lastConnectedPin
        val serverIdAtStart = appModel.state.value.selectedServerId

        // certPinBusy is set before the launch and cleared in finally, so a failed or cancelled
        // refresh still frees the next attempt.
        certPinBusy = true
        scope.launch {
            try {
                val refreshed = appModel.refreshNodesForCertPin()
                // Without a refresh nothing is done; a mismatch that persists is considered again
                // on later ticks.
                if (!refreshed) {
                    return@launch
                }
                // Re-push the refreshed candidate list so the next dial uses the fresh pin.
                pushNodeCandidates(lastAutoConnectedNodeId)

                val freshNodes = appModel.state.value.nodes
                // newPin is null when the node is missing from the refreshed list. decide receives
                // it as-is, together with whether the selection was Auto when recovery started.
                val newPin = freshNodes.firstOrNull { it.id == node }?.resolvedPin()

                val action = CertPinRecovery.decide(oldPin, newPin, serverIdAtStart == "auto")
                Log.i(TAG, "cert_pin_mismatch node=$node action=$action")

                // Restart only if the session is still wanted and the user kept the same selection.
                if (ElleRelService.wantConnected && appModel.state.value.selectedServerId == serverIdAtStart) {
                    // Only RESTART acts here: a non-user stop, a 400 ms pause, then a new connect.
                    // SWITCH and WAIT do nothing in this method.
                    when (action) {
                        CertPinRecovery.Action.RESTART -> {
                            stopService(userInitiated = false)
                            kotlinx.coroutines.delay(400)
                            connectFromApp()
                        }
                        CertPinRecovery.Action.SWITCH,
                        CertPinRecovery.Action.WAIT,
                        -> Unit
                    }
                }
            } finally {
                certPinBusy = false
            }
        }
    }

    /**
     * Runs one reselect in a tracked job. autoReselectBusy is set before launch so the next tick
     * cannot start a second one.
     */
    internal fun launchAutoReselect(trigger: String, serverIdAtStart: String) {
        autoReselectBusy = true
        autoReselectJob = scope.launch {
            // Inside launch this is the same Job that launch returns. It is compared in finally so
            // an old job's cleanup cannot unregister a newer job started after a cancel.
            val job = coroutineContext[Job]
            try {
                runAutoReselect(trigger, serverIdAtStart)
            } finally {
                autoReselectBusy = false
                if (autoReselectJob == job) {
                    autoReselectJob = null
                }
            }
        }
    }

    /**
     * The reselect steps are: skip under an auth hold, probe, pick a node, abort if it would not
     * change anything, check credentials, re-sample the status and confirm with mayCommitSwitch.
     * Only then does it publish a path note, stamp the switch time, show connecting and restart
     * the tunnel.
     */
    private suspend fun runAutoReselect(trigger: String, serverIdAtStart: String) {
        if (AuthHold.blocksAutomatic()) {
            Log.i(TAG, "auto-reselect skipped: auth terminal ${AuthHold.endCode}")
            return
        }
        if (reselectHooks != null) {
            reselectHooks.probe()
        } else {
            appModel.probeNodeQualities()
        }
        // A cancel from disconnect or a server change takes effect here, after the probe and
        // before any node is chosen.
        currentCoroutineContext().ensureActive()
        val currentId = lastAutoConnectedNodeId
        // transport_switch: move to the best node other than the current one.
        val preferAnother = trigger == "transport_switch"
        val node = (
            if (preferAnother) {
                appModel.bestNodeExcluding(currentId)
            } else {
                appModel.resolvedNodeForConnect()
            }
            ) ?: return
        val currentNode = currentId?.let { cur ->
            appModel.state.value.nodes.firstOrNull { it.id == cur }
        }
        val probeMs = appModel.nodeQualities()
        // The reselect aborts when the chosen node is the current one, or when probeSkipReason
        // gives a reason to stay on a known current node. When the current id is not in the list,
        // only an identical id aborts.
        if (preferAnother) {
            if (node.id == currentId) return
        } else if (currentNode != null) {
            if (node.id == currentNode.id) return
            if (AutoReselect.probeSkipReason(currentNode, probeMs[currentNode.id], node, probeMs[node.id]) != null) {
                return
            }
        } else if (currentId != null && node.id == currentId) {
            return
        }
        val live = appModel.state.value
        // A blank user or password skips the switch silently, with no error shown.
        val user = live.username?.ifBlank { null } ?: live.authUser
        val pass = appModel.vpnPassword()
        if (user.isBlank() || pass.isBlank()) return
        val status = _state.value.status
        // The status is sampled again after the probe. mayCommitSwitch receives the fresh session
        // wish, the selection at start versus now, and the auth hold. This sample also carries
        // authFailCode.
        val wantSession = AutoReselect.userStillWantsSession(
            ElleRelService.wantConnected,
            VpnBridge.userRequestedStop,
        )
        val sample = AutoReselect.Sample(
            nowMs = SystemClock.elapsedRealtime(),
            lifecycle = status.lifecycle,
            phase = status.phase,
            phaseSinceMs = status.phaseSinceMs,
            endCode = status.endCode,
            errorCode = status.errorCode,
            lastErrorKind = status.lastErrorKind,
            authFailCode = status.authFailCode,
            authFatalThisDial = status.authFatalThisDial,
            transportSwitchNode = status.transportSwitchNode,
            transportSwitchReason = status.transportSwitchReason,
            sessionWanted = wantSession,
        )
        if (!AutoReselect.mayCommitSwitch(
                wantSession,
                serverIdAtStart,
                appModel.state.value.selectedServerId,
                sample,
                AuthHold.blocksAutomatic(),
            )
        ) {
            Log.i(TAG, "auto-reselect dropped after probe")
            return
        }
        val lang = appModel.state.value.language
        val fromId = currentId ?: "?"
        val fromLabel = currentNode?.displayName(lang) ?: fromId
        val toLabel = node.displayName(lang)
        val pathNote = "${lang.t("home.path_pick")}: $fromLabel→$toLabel ($trigger)"
        publishPathNote(pathNote)
        // The switch time goes into the memory that AutoReselect reads on later evaluations.
        autoReselectMemory = autoReselectMemory.copy(lastSwitchAt = SystemClock.elapsedRealtime())
        beginConnectingUi(pathNote)
        // Both branches stop, pause 400 ms and connect. With hooks, ensureActive between the pause
        // and the connect lets a cancel arrive before the new connect starts.
        if (reselectHooks != null) {
            reselectHooks.stop()
            kotlinx.coroutines.delay(400)
            currentCoroutineContext().ensureActive()
            reselectHooks.connect()
        } else {
            stopService(userInitiated = false)
            kotlinx.coroutines.delay(400)
            connectFromApp(userInitiated = false)
        }
    }

    /**
     * User connect: it clears the auth hold and the persisted fatal reason, shows connecting, and
     * wipes the previous end, error, retry and auth details from the status so old failures cannot
     * shape the new attempt's display.
     */
    fun beginUserConnect(message: String = appModel.state.value.language.t("conn.connecting")) {
        AuthHold.clearForUserConnect()
        scope.launch {
            prefs.setAuthFatalReason(null, null, 0)
        }
        beginConnectingUi(message)
        _state.update {
            // Drop the previous attempt's failure details.
            it.copy(
                status = it.status.copy(
                    endCode = "",
                    endAtMs = 0L,
                    errorCode = "",
                    authFailCode = 0,
                    retryInMs = 0L,
                    retryAtMs = 0L,
                    lastErrorKind = "",
                    authCode = null,
                    authMessage = null,
                    authFatalReason = null,
                ),
            )
        }
    }

    /**
     * Marks the start of a connect. The timestamp feeds the grace windows in tick and in
     * connectFromApp's finally, and the continuation flag goes to the split gate.
     */
    fun beginConnectingUi(message: String = appModel.state.value.language.t("conn.connecting")) {
        connectContinuationAllowed = true
        connectStartedAt = System.currentTimeMillis()
        // Reasserting banner exists only for an in-tunnel transition; it is
        // cleared on a cold connect.
        val inTunnel = _state.value.isProtected
        if (!inTunnel) establishedThisAttempt = false
        _state.update {
            // A reconnect inside a live session keeps its reconnecting/reasserting flags.
            it.copy(
                status = it.status.copy(phase = "connecting", message = message),
                userConnecting = true,
                errorText = null,
                reasserting = if (inTunnel) it.reasserting else false,
                reconnecting = if (inTunnel) it.reconnecting else false,
            )
        }
    }

    /**
     * Each setter updates the UI immediately and persists in the background without waiting for
     * the write.
     */
    fun setCoverH3(on: Boolean) {
        _state.update { it.copy(coverH3Enabled = on) }
        scope.launch { prefs.setCoverH3(on) }
    }

    fun setAutoConnect(on: Boolean) {
        _state.update { it.copy(autoConnect = on) }
        scope.launch { prefs.setAutoConnect(on) }
    }

    /**
     * With the feature flag off, any request stores false.
     */
    fun setVoidVpn(on: Boolean) {
        if (!FeatureFlags.voidVpnEnabled) {
            _state.update { it.copy(voidVpn = false) }
            scope.launch { prefs.setVoidVpn(false) }
            return
        }
        _state.update { it.copy(voidVpn = on) }
        scope.launch { prefs.setVoidVpn(on) }
    }

    /** Reconnect when the VPN is already running. */
    suspend fun reconnectIfVpnRunning() {
        // There is nothing to reconnect when neither the service nor the bridge reports running.
        // During a user connect the split gate may defer the request instead.
        if (!ElleRelService.isRunning() && !VpnBridge.running.value) return
        if (splitReconnect.requestSplitReconnect(
                _state.value.userConnecting,
                connectContinuationAllowed,
            ) == SplitReconnectGate.Action.DEFER
        ) {
            return
        }
        connectFromApp(userInitiated = false)
    }

    /**
     * Shared connect path. Checks run in order, and each failure calls fail and returns. The
     * finally block settles userConnecting on every exit, including early returns and exceptions.
     */
    suspend fun connectFromApp(userInitiated: Boolean = false) {
        // The DNS table refresh runs even when the split gate then defers the connect.
        appModel.refreshFallbackDnsTable()
        if (splitReconnect.onConnectRequested(
                _state.value.userConnecting,
                connectContinuationAllowed,
            ) == SplitReconnectGate.Action.DEFER
        ) {
            return
        }
        // The continuation is consumed once the gate lets this connect through.
        connectContinuationAllowed = false
        if (!_state.value.userConnecting) {
            _state.update { s -> s.copy(userConnecting = true, errorText = null) }
        }
        try {
            val lang = appModel.state.value.language
            if (!appModel.effectiveVpnOk) {
                fail(lang.t("err.no_sub"))
                return
            }
            val st = appModel.state.value
            val user = st.username?.ifBlank { null } ?: st.authUser
            if (user.isNullOrBlank()) {
                fail(lang.t("err.need_login"))
                return
            }
            val pass = appModel.vpnPassword()
            if (pass.isBlank()) {
                fail(lang.t("err.need_pass"))
                return
            }
            // Void mode skips ads, the node refresh and the node choice.
            if (FeatureFlags.voidVpnEnabled && _state.value.voidVpn) {
                startVoidTunnel(userInitiated)
                return
            }
            // The ad runs before any node work. Its warning text becomes a toast, and the status
            // is then set back to connecting.
            if (RewardedAdGate.adsEnabled()) {
                beginConnectingUi(lang.t("conn.ads"))
                val adWarn = RewardedAdGate.presentBeforeConnect(user)
                if (!adWarn.isNullOrBlank()) {
                    _state.update { it.copy(rewardToast = adWarn) }
                }
                _state.update {
                    it.copy(status = it.status.copy(phase = "connecting", message = lang.t("conn.connecting")))
                }
            }
            // An empty node list is fetched once before a node is chosen.
            if (st.nodes.isEmpty()) {
                appModel.refreshNodes()
            }
            // In Auto mode, nodes are probed before resolvedNodeForConnect chooses one.
            if (appModel.state.value.selectedServerId == "auto") {
                beginConnectingUi(lang.t("conn.probing"))
                appModel.ensureProbedForAutoConnect()
            }
            val node = appModel.resolvedNodeForConnect()
            if (node == null) {
                fail(lang.t("err.no_nodes"))
                return
            }
            connectToNode(node, user, pass, userInitiated)
        } finally {
            // Settle the button lock: keep "connecting" only while a service or
            // pending config is still in flight.
            val now = System.currentTimeMillis()
            _state.update { s ->
                val sinceStart = if (connectStartedAt == 0L) Long.MAX_VALUE else now - connectStartedAt
                // Any error phase or errorText releases the lock first.
                val failed = s.status.phase == "error" || !s.errorText.isNullOrBlank()
                // A user stop always releases the lock.
                val stillConnecting = !failed && !VpnBridge.userRequestedStop && (
                    ElleRelService.isRunning() ||
                        VpnBridge.running.value ||
                        !VpnBridge.pendingConfigJson.isNullOrBlank() ||
                        (s.status.phase == "connecting" && sinceStart in 0L..45_000L)
                    )
                when {
                    failed -> s.copy(userConnecting = false)
                    stillConnecting ->
                        s.copy(
                            status = s.status.copy(
                                phase = "connecting",
                                message = s.status.message.ifBlank {
                                    appModel.state.value.language.t("home.connecting_sub")
                                },
                            ),
                            userConnecting = true,
                        )
                    !s.vpnRunning && (s.status.phase == "connecting" || s.status.phase == "disconnecting") ->
                        s.copy(
                            status = s.status.copy(
                                phase = "idle",
                                message = appModel.state.value.language.t("state.idle"),
                            ),
                            userConnecting = false,
                        )
                    else -> s.copy(userConnecting = false)
                }
            }
        }
    }

    /**
     * Builds the config for one node and starts the service. A host and pin are required. Then it
     * records the node as current, applies split bypass for all node hosts plus this one, pushes
     * candidates, marks the bridge, stops any running or differently hosted service, and either
     * asks for consent or starts directly.
     */
    private suspend fun connectToNode(
        node: CloudNode,
        user: String,
        pass: String,
        userInitiated: Boolean,
    ) {
        val host = node.host?.trim().orEmpty()
        val lang = appModel.state.value.language
        if (host.isEmpty()) {
            fail(lang.t("err.need_host"))
            return
        }
        val pin = node.resolvedPin()
        if (pin.isNullOrEmpty()) {
            fail(lang.t("err.need_pin"))
            return
        }
        val saved = prefs.snapshot()
        // A blank stored device id is created on demand.
        val deviceId = saved.deviceId.ifBlank { prefs.ensureDeviceId() }
        val transport = node.vpnProtocolNormalized
        val tlsTransport = node.isTlsTransport
        lastAutoConnectedNodeId = node.id
        lastConnectedPin = pin
        // The split refresh is requested and the bypass applied before the config is built.
        appModel.requestSplitRefresh("connect")
        SplitRuntime.applyBypass(appModel.nodeBypassHosts() + listOf(host))
        // A missing port falls back to DEFAULT_PORT, and a blank SNI to a fixed default host.
        val port = node.port ?: DefaultServers.DEFAULT_PORT
        val sni = node.sni?.takeIf { it.isNotBlank() } ?: "www.front-host.example"
        // The hello blob is sent only for TLS transports, and cover H3 seconds are 0 for TLS and
        // 45 otherwise. Refresh minutes become seconds, so 30 minutes gives 1800.
        val fakeChB64 = if (tlsTransport) appModel.state.value.fakeChB64 else ""
        val cfgJson = ConnectConfigUi(
            username = user,
            password = pass,
            host = host,
            port = port,
            pin = pin,
            sni = sni,
            deviceId = deviceId,
            clientVersion = ProductVersion.forAuthRequest(),
            refreshSecs = saved.refreshMins * 60,
            coverH3Secs = if (tlsTransport) 0L else 45L,
            idleSleepSecs = saved.idleSecs,
            dropMulticast = saved.filterMcast,
            dropDiscovery = saved.filterDisc,
            dropPrivate = saved.filterPriv,
            dropLinkLocal = saved.filterLl,
            sessionIntent = ConnectConfigUi.SESSION_INTENT_FRESH,
            vpnProtocol = transport,
            tlsChHelloB64 = fakeChB64,
            routeBypass = emptyList(),
            splitMode = appModel.state.value.routeSplit,
        ).toJson()
        // Candidates are pushed before the service starts, with this host as the dial host and
        // this node as the fixed node.
        pushNodeCandidates(node.id, host, node)
        _state.update { it.copy(currentNodeId = node.id) }
        VpnBridge.markConnectStart(cfgJson, host)
        _state.update {
            it.copy(
                status = it.status.copy(phase = "connecting", message = lang.t("conn.connecting")),
                errorText = null,
            )
        }
        // Stop a previous service (or one dialed to another host) before taking
        // the VPN-consent path; wait up to 5s for it to go away.
        if (ElleRelService.isRunning() || VpnBridge.running.value ||
            (VpnBridge.lastHost.isNotEmpty() && VpnBridge.lastHost != host)
        ) {
            stopService(userInitiated = false)
            var waited = 0
            // After the wait, 400 ms more pass even if the old service ended early.
            while ((ElleRelService.isRunning() || VpnBridge.running.value) && waited < 50) {
                delay(100)
                waited++
            }
            delay(400)
        }
        // Set before the consent check, so reassertAfterUnlock and connectFromApp's finally can
        // see a connect still pending.
        VpnBridge.pendingConfigJson = cfgJson
        // prepare returns an intent while VPN consent is still needed, and null once the app may
        // start the service.
        val prep = VpnService.prepare(app)
        if (prep != null) {
            // Without a consent launcher, surface an error instead of spinning "Connecting".
            requestVpnPermission?.invoke(cfgJson) ?: fail(lang.t("err.need_vpn"))
            return
        }
        startVpnService(cfgJson, voidVpn = false, userInitiated = userInitiated)
    }

    /**
     * Void mode uses the marker string instead of a JSON config. It marks the bridge with an empty
     * config and the host label void, then runs the same consent check.
     */
    private suspend fun startVoidTunnel(userInitiated: Boolean) {
        if (!VoidVpnGate.allowed()) {
            fail(appModel.state.value.language.t("set.void_disabled"))
            return
        }
        val lang = appModel.state.value.language
        VpnBridge.voidMode = true
        VpnBridge.markConnectStart("", "void")
        _state.update {
            it.copy(status = it.status.copy(phase = "connecting", message = lang.t("conn.void")))
        }
        val prep = VpnService.prepare(app)
        if (prep != null) {
            requestVpnPermission?.invoke("__void_vpn__") ?: fail(lang.t("err.need_vpn"))
            return
        }
        startVpnService("__void_vpn__", voidVpn = true, userInitiated = userInitiated)
    }

    /**
     * The voidVpn default comes from the marker. The extra is also true while the UI toggle is on,
     * but only under the feature flag.
     */
    fun startVpnService(
        configJson: String,
        voidVpn: Boolean = configJson == "__void_vpn__",
        userInitiated: Boolean = false,
    ) {
        val intent = Intent(app, ElleRelService::class.java).apply {
            action = "com.ellerel.app.CONNECT"
            putExtra("config_json", configJson)
            putExtra("user_connect", userInitiated)
            putExtra(
                "void_vpn",
                FeatureFlags.voidVpnEnabled && (voidVpn || _state.value.voidVpn),
            )
        }
        // Android requires a service started this way to enter the foreground soon after it
        // starts.
        ContextCompat.startForegroundService(app, intent)
    }

    private fun cancelInFlightAutoReselect() {
        autoReselectJob?.cancel()
        autoReselectJob = null
    }

    /** Clear the auto-reselect probe cooldown. */
    private fun clearAutoProbeCooldown() {
        autoReselectMemory = AutoReselect.clearProbeCooldown(autoReselectMemory)
    }

    /**
     * User disconnect: it marks the bridge, cancels any reselect and clears its cooldown, resets
     * the attempt flags, and shows disconnecting with userConnecting as the button lock. The
     * finally block releases the lock even if stopping throws.
     */
    suspend fun disconnect() {
        VpnBridge.markUserDisconnect()
        // Cancel an in-flight auto-reselect promptly on Disconnect.
        cancelInFlightAutoReselect()
        clearAutoProbeCooldown()
        connectContinuationAllowed = false
        establishedThisAttempt = false
        _state.update {
            it.copy(
                status = it.status.copy(phase = "disconnecting", message = appModel.state.value.language.t("conn.disconnecting")),
                userConnecting = true,
                reconnecting = false,
                reasserting = false,
            )
        }
        try {
            stopService(userInitiated = true)
            NativeCore.stop()
            // The status is replaced entirely, dropping auth, error and node-switch details.
            _state.update {
                it.copy(
                    status = SessionStatus(phase = "idle", message = appModel.state.value.language.t("state.idle")),
                    vpnRunning = false,
                    errorText = null,
                )
            }
        } finally {
            _state.update { it.copy(userConnecting = false) }
        }
    }

    /**
     * Only a user stop sets userRequestedStop and drops the pending config. That blocks the unlock
     * reassert and stops connectFromApp's finally from holding connecting. Automatic stops keep
     * both, so a restart can follow.
     */
    private fun stopService(userInitiated: Boolean) {
        if (userInitiated) {
            VpnBridge.userRequestedStop = true
            VpnBridge.pendingConfigJson = null
        }
        val intent = Intent(app, ElleRelService::class.java).apply {
            action = "com.ellerel.app.DISCONNECT"
        }
        // A failure to deliver the stop intent is ignored; the native core is stopped directly
        // afterwards.
        try {
            app.startService(intent)
        } catch (_: Exception) {
        }
        NativeCore.stop()
    }

    /**
     * Runs at most once per 3 s of wall-clock time. Example: calls at 0 and 2500 ms run once, and
     * a call at 3000 ms runs again. It ticks first so the decision uses fresh status.
     */
    suspend fun reassertAfterUnlock() {
        val now = System.currentTimeMillis()
        if (now - lastUnlockAt < 3000) return
        lastUnlockAt = now
        tick()
        val live = _state.value
        // When the tunnel is down, it reconnects only if a pending config remains, the user did
        // not stop and effectiveVpnOk holds. A live tunnel gets a background liveness probe
        // instead.
        if (!live.isProtected && !live.vpnRunning) {
            if (AuthHold.blocksAutomatic()) {
                Log.i(TAG, "reassert connect skipped: auth terminal ${AuthHold.endCode}")
                return
            }
            val pending = VpnBridge.pendingConfigJson
            if (!pending.isNullOrBlank() && !VpnBridge.userRequestedStop && appModel.effectiveVpnOk) {
                beginConnectingUi(appModel.state.value.language.t("conn.connecting"))
                connectFromApp(userInitiated = false)
            }
            return
        }
        softProbeLiveness()
    }

    private fun softProbeLiveness() {
        // The work runs on the IO dispatcher through the top-level function of the same name in
        // this package.
        scope.launch(Dispatchers.IO) { com.ellerel.app.model.softProbeLiveness() }
    }

    /**
     * Called when the user first lands on the main shell with an authed
     * session. If auto-connect is on and we are not already protected,
     * kick the same connect path the Connect button uses.
     */
    suspend fun maybeAutoConnect() {
        // enteredMainOnce limits this to a single run per SessionModel.
        if (enteredMainOnce) return
        enteredMainOnce = true
        tick()
        val live = _state.value
        if (live.isProtected || live.vpnRunning) return
        val saved = prefs.snapshot()
        // A terminal auth end, whether stored or currently held, restores the hold and skips
        // auto-connect.
        if (ReconnectPolicy.isTerminalCode(saved.authTerminalEnd) || AuthHold.blocksAutomatic()) {
            AuthHold.restore(saved.authTerminalEnd)
            Log.i(TAG, "auto-connect skipped: auth terminal ${saved.authTerminalEnd.ifBlank { AuthHold.endCode }}")
            return
        }
        if (!saved.autoConnect) return
        if (!appModel.effectiveVpnOk) return
        // After the 800 ms pause, the pref and the live state are checked again before connecting.
        delay(800)
        // User may have turned auto-connect off while we waited.
        if (!prefs.snapshot().autoConnect) return
        if (_state.value.isProtected || _state.value.vpnRunning) return
        beginConnectingUi(appModel.state.value.language.t("conn.connecting"))
        connectFromApp(userInitiated = false)
    }

    /**
     * Called when the user picks Auto vs a Fixed server row.
     * If already protected or running, tear down the old path and reconnect
     * with the new selection; otherwise leave the session idle.
     */
    fun onServerSelected(previousId: String, newId: String) {
        if (previousId == newId) return
        // The reconnect monitor's sleep window and all reselect state are cleared even when no
        // session is running.
        VpnReconnectMonitor.clearSleepWindow()
        cancelInFlightAutoReselect()
        clearAutoProbeCooldown()
        val live = _state.value
        if (!live.isProtected && !live.vpnRunning) {
            return // selection only pre-connect
        }
        // A live session switches through a full user connect with the switching text.
        scope.launch {
            beginUserConnect(appModel.state.value.language.t("conn.switching"))
            connectFromApp(userInitiated = true)
        }
    }

    /** Home circle: disconnect while protected, running or disconnecting, else a user connect. */
    suspend fun connect(lang: AppLanguage) {
        // Disconnecting counts as on, so a tap during disconnect calls disconnect again. A tap
        // while userConnecting is set does nothing.
        val protected = _state.value.isProtected ||
            _state.value.vpnRunning ||
            _state.value.status.phase == "disconnecting"
        if (protected) {
            disconnect()
        } else if (!_state.value.userConnecting) {
            val tipKey = if (RewardedAdGate.adsEnabled()) "conn.ads" else "conn.connecting"
            beginUserConnect(lang.t(tipKey))
            connectFromApp(true)
        }
    }

    /** Home "auth.reconnect": a user connect labelled with the translated reconnect text. */
    suspend fun reconnect(lang: AppLanguage) {
        // Unlike connect, this does not look at the current state or userConnecting.
        beginUserConnect(lang.t("auth.reconnect"))
        connectFromApp(true)
    }

    fun persistFilters(
        refreshMins: Long,
        idleSecs: Long,
        coverH3: Boolean,
        filterMcast: Boolean,
        filterDisc: Boolean,
        filterPriv: Boolean,
        filterLl: Boolean,
    ) {
        // Only coverH3 is mirrored into the UI state. connectToNode reads the refresh, idle and
        // filter values from prefs when it builds the next config.
        _state.update { it.copy(coverH3Enabled = coverH3) }
        scope.launch {
            appModel.persistTunnelKnobs(
                refreshMins,
                idleSecs,
                coverH3,
                filterMcast,
                filterDisc,
                filterPriv,
                filterLl,
            )
        }
    }

    fun onVpnConsentUnavailable() {
        // The message is encoded with StatusCopy.encode instead of being translated with lang.t
        // like the other failures.
        fail(StatusCopy.encode("err.need_vpn"))
    }

    /**
     * Sets the error phase and errorText to the same message and mirrors it into VpnBridge, where
     * tick reads it for bridgeFailed.
     */
    private fun fail(msg: String) {
        _state.update {
            it.copy(status = it.status.copy(phase = "error", message = msg), errorText = msg)
        }
        VpnBridge.setError(msg)
    }

    /**
     * Clears both the UI text and the bridge error, so tick does not copy the error back into
     * errorText.
     */
    fun clearError() {
        _state.update { it.copy(errorText = null) }
        VpnBridge.clearError()
    }

    /**
     * Set by the UI to launch VPN consent with the config string. While it is null, a connect that
     * needs consent fails with err.need_vpn.
     */
    var requestVpnPermission: ((String) -> Unit)? = null

    /**
     * Single tick loop handle; null until startTicking first runs.
     */
    private var tickJob: Job? = null
    /** Wall-clock start of the current connect attempt; 0 when none. */
    private var connectStartedAt: Long = 0L
    /**
     * True after maybeAutoConnect has run once.
     */
    private var enteredMainOnce = false

    private companion object {
        /** Auto-switch is enforced in the native core ([NativeCore.setAutoSwitch]). */
        const val CORE_AUTO_SWITCH = true
        const val TAG = "SessionModel"
    }
    /**
     * Wall-clock time of the last reassert that ran; 0 lets the first one through.
     */
    private var lastUnlockAt = 0L
    /** cert-pin recovery: in-flight guard (one recovery at a time). */
    @Volatile private var certPinBusy = false
}
