package com.ellerel.app.split

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owner of the live Split Tunneling refresh lifecycle: epoch, split-on cache, a [Mutex] serializing
 * refreshes, and the in-flight [Job].
 *
 * Every write (set/clear) carries the epoch the attempt **started** from, so a late result from an
 * older attempt is checked against the current epoch before it is applied (see [accept] / [SplitApplyGuard]).
 */
internal class SplitRefreshSession {

    /** The mode the UI most recently asked for. */
    var splitOn: Boolean = false
        /**
         * This is written only through noteToggle, which also bumps the epoch.
         */
        private set

    private val epoch = AtomicLong(0L)
    private val lock = Mutex()
    private val inflight = AtomicReference<Job?>(null)

    /** Bump the epoch without cancelling in-flight work. */
    fun bump(): Long = epoch.incrementAndGet()

    fun currentEpoch(): Long = epoch.get()

    /** User toggled the main switch: remember the mode and return the new epoch. */
    fun noteToggle(on: Boolean): Long {
        // Every toggle bumps the epoch, even one to the same value, so results from attempts
        // started earlier no longer match.
        splitOn = on
        return bump()
    }

    fun track(job: Job) { inflight.set(job) }

    /**
     * compareAndSet stops an older job that finishes late from clearing the slot after a newer job
     * was tracked.
     */
    fun untrack(job: Job) { inflight.compareAndSet(job, null) }

    /** Cancel an in-flight routing refresh, if any. */
    fun cancelInFlight() {
        // Only the most recently tracked job is cancelled. Cancellation is cooperative, so a
        // result may still arrive and must pass accept.
        inflight.get()?.cancel()
    }

    /**
     * Kill-switch path: cancel the in-flight job and clear immediately.
     */
    fun clearImmediately(clear: () -> Unit) {
        // The running job is asked to stop before state is cleared. Any late result from it still
        // goes through accept.
        cancelInFlight()
        clear()
    }

    suspend fun <T> withLock(block: suspend () -> T): T = lock.withLock { block() }

    /**
     * Apply gate for routing-tier results: runs [install] or [clear] depending on the decision for
     * the attempt's captured [epochAtStart] against the current epoch (see [SplitApplyGuard]).
     */
    fun <T> accept(
        switchNow: Boolean,
        epochAtStart: Long,
        payload: T,
        install: (T) -> Unit,
        clear: () -> Unit,
    ) {
        // When the decision sets neither applyRules nor clearRules, the payload is dropped and
        // state is left unchanged.
        val decision = SplitApplyGuard.decide(switchNow, epochAtStart, epoch.get())
        when {
            decision.applyRules -> install(payload)
            decision.clearRules -> clear()
            else -> Unit
        }
    }
}
