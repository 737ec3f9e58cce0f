package com.ellerel.app.net

import com.ellerel.app.core.SessionStatus

/**
 * Holds back network notifications around a core sleep transition.
 *
 * The window is GENERATION-BOUND: [openWindow] arms it and captures the current
 * generation; [onSleepResult] acts only when that generation is still current
 * and otherwise drops the window with its held notification. While the window
 * awaits its sleep result, or until [DozeSleep.LATCH_WINDOW_MS] after a
 * confirmed sleep, [deliver] latches the latest notification instead of
 * sending it. [closeWindow] replays the latched notification unless the core
 * reports sleep or the generation moved. [clearWindow] bumps the generation on
 * the wake edge, so anything captured for the old window is discarded.
 */
class DozeNetDelivery(
    private val readStatus: () -> String,
    private val notify: (String, Int) -> Int,
    private val nowMs: () -> Long,
    // Invoked after the replay decision and before the generation re-check
    // that gates the dispatch, so a wake landing in between revokes the replay.
    private val beforeNotify: () -> Unit = {},
) {

    private data class Held(val kind: String, val addrChanged: Int)

    // Outcome of a single delivery.
    enum class Result { Sent, Asleep, Latched }

    // Outcome of a sleep result: armTimer = post the 500ms confirm;
    // replayed = the kind of a held notification dispatched now (null when none was).
    class SleepOutcome(val armTimer: Boolean, val replayed: String?)

    private val lock = Any()
    private var generation = 0L
    // When this equals generation, the open window belongs to the current epoch. Otherwise a wake
    // came after openWindow.
    private var windowGeneration = 0L
    // Zero means no timed latch. Otherwise deliver latches while nowMs() is below this value.
    private var windowUntilMs = 0L
    private var pending: Held? = null
    private var awaitingResult = false

    // The close edge opens the window for the CURRENT generation.
    fun openWindow() {
        synchronized(lock) {
            awaitingResult = true
            windowGeneration = generation
        }
    }

    // rc == 1 for a current window keeps notifications latched for the latch
    // window and asks for the timer; any other rc closes the window now and
    // replays what it held. A STALE generation drops the window and its
    // held notification.
    fun onSleepResult(rc: Int): SleepOutcome {
        if (rc == 1) {
            synchronized(lock) {
                if (generation == windowGeneration) {
                    awaitingResult = false
                    // Example: rc 1 at nowMs 10_000 latches notifications until 10_500.
                    windowUntilMs = nowMs() + DozeSleep.LATCH_WINDOW_MS
                    return SleepOutcome(armTimer = true, replayed = null)
                }
                // Stale window: it is discarded without a timer or a replay.
                awaitingResult = false
                windowUntilMs = 0L
                pending = null
                return SleepOutcome(armTimer = false, replayed = null)
            }
        }
        // A wake since openWindow makes this result stale, so the held notification is dropped
        // rather than replayed.
        val userGone = synchronized(lock) { generation != windowGeneration }
        if (userGone) {
            synchronized(lock) {
                awaitingResult = false
                windowUntilMs = 0L
                pending = null
            }
            return SleepOutcome(armTimer = false, replayed = null)
        }
        synchronized(lock) {
            awaitingResult = false
        }
        // closeWindow reads status and calls notify, so it runs outside the lock. It re-checks the
        // generation itself before dispatching.
        val replayed = closeWindow()
        return SleepOutcome(armTimer = false, replayed = replayed)
    }

    // Wake (and teardown) edge: bump the generation FIRST, then drop held
    // state, so an already-armed timer or a replay in flight finds the bumped
    // generation and dies.
    fun clearWindow() {
        synchronized(lock) {
            generation += 1
            awaitingResult = false
            windowUntilMs = 0L
            pending = null
        }
    }

    // Current epoch. A caller that captured the generation before dispatching
    // off-lock re-reads it here and abandons its effect on mismatch.
    fun generation(): Long = synchronized(lock) { generation }

    // Closes the window and replays the held notification, if any. Nothing is
    // replayed while the core reports sleep, nor when the generation moved
    // between the decision and the dispatch.
    fun closeWindow(): String? {
        // Status is read before taking the lock, so readStatus never runs under it.
        val snap = readView()
        val pair: Pair<Held, Long>?
        synchronized(lock) {
            awaitingResult = false
            // While the core sleeps, the held notification is discarded and never replayed later.
            if (DozeSleep.isCoreSleep(snap)) {
                windowUntilMs = 0L
                pending = null
                pair = null
            } else {
                val held = pending
                // The generation is captured together with the held notification. A wake after the
                // lock is released then cancels the dispatch.
                val gen = generation
                pending = null
                windowUntilMs = 0L
                pair = if (held != null) Pair(held, gen) else null
            }
        }
        if (pair == null) return null
        beforeNotify()
        val committed = synchronized(lock) { generation == pair.second }
        if (!committed) return null
        // The return code of notify is ignored.
        notify(pair.first.kind, pair.first.addrChanged)
        return pair.first.kind
    }

    // A core reporting sleep drops the notification and clears the window; an
    // open window latches it (the latest one wins); otherwise it is sent.
    fun deliver(kind: String, addrChanged: Int): Result {
        val snap = readView()
        val now = nowMs()
        val admitted: Boolean?
        synchronized(lock) {
            // Tri-state result: false means asleep (dropped), null means latched (latest one
            // wins), true means send now.
            admitted = if (DozeSleep.isCoreSleep(snap)) {
                awaitingResult = false
                windowUntilMs = 0L
                pending = null
                false
            } else if (awaitingResult || (windowUntilMs != 0L && now < windowUntilMs)) {
                pending = Held(kind, addrChanged)
                null
            } else {
                // Outside the window, any older held notification is superseded by this send, and
                // an expired deadline is reset.
                pending = null
                windowUntilMs = 0L
                true
            }
        }
        return when (admitted) {
            null -> Result.Latched
            false -> Result.Asleep
            true -> {
                // notify is called outside the lock.
                notify(kind, addrChanged)
                Result.Sent
            }
        }
    }

    private fun readView(): DozeSleep.CoreView? {
        // An unreadable or unparsable status gives a null view, which counts as not asleep.
        // Notifications are then sent or latched, not dropped.
        val s = try {
            SessionStatus.fromJson(readStatus())
        } catch (_: Throwable) {
            return null
        }
        return DozeSleep.CoreView(s.lifecycle, s.phase, s.endCode)
    }
}
