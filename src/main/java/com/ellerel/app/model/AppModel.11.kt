package com.ellerel.app.model

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.TunnelMode
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.decoy.DecoyController
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.split.SplitCountries
import com.ellerel.app.split.SplitRefreshPlan
import com.ellerel.app.split.SplitRefreshSession
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.split.SplitStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

class AppModel(
    private val prefs: PrefsStore,
    private val scope: CoroutineScope,
    private val api: CloudApi,
) {
    var onServerProbeTargetsChanged: (() -> Unit)? = null
    var onSplitToggled: (() -> Unit)? = null
    private val _state = MutableStateFlow(AppUiState())
    private val splitRefresh = SplitRefreshSession()

    /** Fetches the client config and hands it to the fallback DNS table. */
    fun refreshFallbackDnsTable() {
        scope.launch {
            // The token is read through a lambda, so it takes the state's value when the lambda is
            // called, not when the launch starts.
            FallbackDns.onClientConfig(api.clientConfig({ _state.value.token }))
        }
    }

    /** Tunnel mode to report, from the session's split flag or the native core's current mode. */
    fun statusTunnelMode(sessionSplit: Boolean?): String =
        TunnelMode.forStatus(sessionSplit) { NativeCore.tunnelMode }

    /** Drop the first-use prompt — the decision has been made one way or another. */
    fun answerTunnelModePrompt(split: Boolean) {
        _state.update { it.copy(showTunnelModePrompt = false) }
        scope.launch { prefs.setTunnelModeAsked() }
        // Skipped when the answer matches the current mode, so no epoch bump or table refresh
        // happens.
        if (_state.value.routeSplit != split) setRouteSplit(split)
    }

    fun setRouteSplit(on: Boolean) {
        NativeCore.tunnelMode = TunnelMode.fromRouteSplit(on)
        // Invalidate before publishing the new value. Work launched below
        // compares its captured epoch against this bump and gives up once a
        // newer toggle has superseded it.
        val turn = splitRefresh.bump()
        _state.update { it.copy(routeSplit = on) }
        SplitRuntime.setRouteSplitEnabled(on)
        if (on) {
            scope.launch {
                // A toggle that lands before this coroutine starts skips persisting the on state
                // too.
                if (splitRefresh.currentEpoch() != turn) return@launch
                prefs.setRouteSplit(on)
                // Wait for the refresh to finish before notifying; a newer toggle
                // invalidates this turn through the epoch check.
                refreshSplitTables("split_toggle")
                if (splitRefresh.currentEpoch() != turn) return@launch
                onSplitToggled?.invoke()
            }
        } else {
            // Clear the applied routing right away, then persist the off state
            // unless a newer toggle has taken over.
            splitRefresh.clearImmediately { clearAppliedSplitRoutingLocked() }
            // Unlike the on path, listeners hear about the off state at once, without waiting for
            // any refresh.
            onSplitToggled?.invoke()
            scope.launch {
                if (splitRefresh.currentEpoch() != turn) return@launch
                prefs.setRouteSplit(false)
            }
        }
    }

    /**
     * The user picked a split region. Only "DEFAULT" and known product
     * countries are accepted; anything else is ignored.
     */
    fun setSplitCountry(code: String) {
        val normalizedCountry = SplitCountries.normalize(code)
        // Validation runs on the normalized code; "DEFAULT" passes even though it is not a product
        // country.
        if (normalizedCountry != "DEFAULT" && !SplitCountries.isProduct(normalizedCountry)) return
        // Record the pick as the user's own choice.
        _state.update {
            it.copy(
                splitCountry = normalizedCountry,
                regionAppliedCountry = normalizedCountry,
                regionAppliedBy = "user",
                regionDecided = false,
            )
        }
        // Notify only when assignSplitCountry did not take care of it and the
        // staged probe targets actually changed.
        val previousProbeTargets = SplitRuntime.serverProbeTargetsJson
        // Must follow the capture above, since staging overwrites serverProbeTargetsJson; with
        // clearIfMissing a country without stored targets clears them.
        stageStoredProbeTargets(normalizedCountry, clearIfMissing = true)
        // The && order matters: assignSplitCountry always runs first, and when it returns true the
        // probe-target comparison is skipped entirely.
        val probeTargetsChanged = !assignSplitCountry(normalizedCountry) &&
            SplitRuntime.serverProbeTargetsJson != null &&
            previousProbeTargets != SplitRuntime.serverProbeTargetsJson
        if (probeTargetsChanged) onServerProbeTargetsChanged?.invoke()
        SplitRuntime.setGeoSource("user")
        scope.launch {
            prefs.setSplitCountry(normalizedCountry, true)
            DecoyController.publishServerDecoy(SplitRefreshPlan.decoyArgument(SplitStore.loadProfile(normalizedCountry)))
            refreshSplitTables("region")
        }
    }

    /** Re-run the routing tables on demand. */
    fun requestSplitRefresh(reason: String) {
        scope.launch {
            refreshSplitTables(reason)
        }
    }

    /**
     * Runs a split-table refresh under the session lock in the model's scope,
     * tracks the job while it runs and waits for it to finish.
     */
    suspend fun refreshSplitTables(reason: String = "start") {
        val job = scope.launch {
            splitRefresh.withLock {
                refreshSplitTablesLocked(reason)
            }
        }
        splitRefresh.track(job)
        try {
            // The refresh runs in the model's scope, so cancelling the caller only ends this wait;
            // the job itself keeps running to completion.
            job.join()
        } catch (error: CancellationException) {
            // Swallow only the refresh job's own cancellation while the caller
            // is still active.
            if (!job.isCancelled || !coroutineContext.isActive) throw error
        } finally {
            // Untracked in finally so a failed or cancelled wait never leaves the job registered
            // with the session.
            splitRefresh.untrack(job)
        }
    }
}
