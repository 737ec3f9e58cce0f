package com.ellerel.app.net

/**
 * Delivery cache + per-session gate for the network notifications.
 * Pure value logic with no Android dependencies.
 */
object NetNotifyCache {
    data class State(
        val delivered: String? = null,
        val sessionReady: Boolean = false,
        val startEpoch: Long = 0L,
        val waitingCheckedEpoch: Long = -1L,
        val notifiedSinceStart: Boolean = false,
    )

    /** Resets the state unless wanted and the session is already ready. */
    fun onWanted(wanted: Boolean, state: State = State()): State =
        if (!wanted) State() else if (state.sessionReady) state else State()

    /** Normal (cache-compared) notify for non-start paths. */
    fun evaluate(state: State, fingerprint: String, kind: String?): Pair<State, String?> =
        if (!state.sessionReady || kind == null) state to null
        else if (state.delivered == fingerprint) state to null
        else state.copy(delivered = fingerprint, notifiedSinceStart = true) to kind

    /** Start of a new session: bumps the epoch. A non-"none" kind records
     *  the fingerprint as delivered without returning a kind; a "none"
     *  kind clears the cache and goes through [evaluate]. */
    fun onSessionStarted(
        state: State,
        fingerprint: String,
        kind: String?,
    ): Pair<State, String?> {
        val epoch = state.startEpoch + 1
        // Null also takes this branch. It sets waitingCheckedEpoch to the new epoch, so the
        // waiting check for that epoch is skipped. Other kinds leave -1, so it can still fire.
        if (kind != "none") {
            return state.copy(
                sessionReady = true,
                startEpoch = epoch,
                delivered = fingerprint,
                notifiedSinceStart = false,
                waitingCheckedEpoch = if (kind == null) epoch else -1,
            ) to null
        }
        // With delivered cleared, evaluate always returns "none" here and sets notifiedSinceStart.
        // Example: startEpoch 2 becomes epoch 3, and "none" is returned.
        return evaluate(
            state.copy(
                sessionReady = true,
                startEpoch = epoch,
                delivered = null,
                waitingCheckedEpoch = epoch,
            ),
            fingerprint,
            kind,
        )
    }

    /** The startup-armed immediate waiting check of epoch E. */
    fun onWaitingCheck(
        state: State,
        epoch: Long,
        fingerprint: String,
        kind: String?,
        lifecycle: String,
    ): Pair<State, String?> {
        // A check from an older epoch, or a repeat within one epoch, changes nothing.
        if (epoch != state.startEpoch || state.waitingCheckedEpoch == epoch) {
            return state to null
        }
        // The epoch is marked as checked even when nothing is delivered, so it runs at most once.
        var next = state.copy(waitingCheckedEpoch = epoch)
        if (
            next.sessionReady &&
            !next.notifiedSinceStart &&
            lifecycle == "waiting_network" &&
            kind != null &&
            kind != "none"
        ) {
            // Recording the fingerprint stops evaluate from delivering the same one again.
            next = next.copy(delivered = fingerprint, notifiedSinceStart = true)
            return next to kind
        }
        return next to null
    }

    /** Already-running re-start: keeps any existing delivered value,
     *  otherwise takes the given fingerprint as the baseline. */
    fun onAlreadyRunning(state: State, fingerprint: String): State =
        state.copy(sessionReady = true, delivered = state.delivered ?: fingerprint)
}
