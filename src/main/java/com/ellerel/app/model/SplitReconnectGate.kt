/*
 * Tracks, in one atomic flag, whether a split reconnect was deferred because a user connect was in
 * progress and continuation was not allowed. requestSplitReconnect sets the flag when it defers.
 * Either request method clears it when returning START, consumeOnActive clears it once when read,
 * and drop discards it.
 */
package com.ellerel.app.model

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Remembers a split reconnect that was deferred while a user connect was in progress.
 */
class SplitReconnectGate {
    private val pending = AtomicBoolean(false)

    enum class Action {
        START,
        DEFER,
    }

    /**
     * Deferring here leaves any earlier pending flag as it was.
     */
    fun onConnectRequested(
        userConnecting: Boolean,
        continuationAllowed: Boolean,
    ): Action {
        if (userConnecting && !continuationAllowed) {
            return Action.DEFER
        }
        pending.set(false)
        return Action.START
    }

    fun requestSplitReconnect(
        userConnecting: Boolean,
        continuationAllowed: Boolean,
    ): Action {
        if (userConnecting && !continuationAllowed) {
            pending.set(true)
            return Action.DEFER
        }
        pending.set(false)
        return Action.START
    }

    /**
     * compareAndSet lets only one caller get true per deferral, even when calls run concurrently.
     */
    fun consumeOnActive(): Boolean = pending.compareAndSet(true, false)

    fun drop() {
        pending.set(false)
    }
}
