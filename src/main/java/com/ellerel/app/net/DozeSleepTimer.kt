package com.ellerel.app.net

/**
 * The wall-clock timer driving [DozeNetDelivery]'s close latch: posts the
 * 500ms confirm through the injected scheduler and relays a replayed dispatch
 * to the sink. [onSleepResult] drops the prior timer BEFORE judging, so a
 * fired Runnable can only ever belong to the latest result.
 */
class DozeSleepTimer(
    private val delivery: DozeNetDelivery,
    private val postDelayed: (Runnable, Long) -> Unit,
    private val removeCallbacks: (Runnable) -> Unit,
    private val onReplayed: (String) -> Unit = {},
) {
    // A timer that fires when no window or pending notification survives is
    // harmless by closeWindow's checks.
    private val flush = Runnable {
        val replayed = delivery.closeWindow()
        if (replayed != null) onReplayed(replayed)
    }

    // The close edge opens the window for the CURRENT generation.
    fun openWindow(): Unit = delivery.openWindow()

    fun onSleepResult(rc: Int) {
        // Cancelling first means a timer posted for an earlier result cannot flush a window this
        // result opens or keeps.
        removeCallbacks(flush)
        val out = delivery.onSleepResult(rc)
        val replayed = out.replayed
        if (out.armTimer) {
            postDelayed(flush, DozeSleep.LATCH_WINDOW_MS)
        } else if (replayed != null) {
            onReplayed(replayed)
        }
    }

    // The wake edge closes the old world: drop the timer, then bump the
    // generation and drop the window and pending notification.
    fun clearWindow() {
        // The timer is removed before the generation bump. A flush already running then finds no
        // pending notification or a moved generation, and dispatches nothing.
        removeCallbacks(flush)
        delivery.clearWindow()
    }

    // Wake and teardown share the same path.
    fun onWake(): Unit = clearWindow()
}
