package com.ellerel.app.net

import android.os.Handler

/**
 * The screen-off sleep decision, isolated as pure functions so it is provable
 * off-device.
 *
 * On device idle the core is put to sleep, and on the idle exit it is woken.
 * The two are mutually exclusive (a single edge), and neither is ever asserted
 * while the user has no tunnel up (an idle signal with nothing connected
 * touches nothing).
 */
object DozeSleep {
    /** How long after a confirmed sleep network notifications stay latched. */
    const val LATCH_WINDOW_MS = 500L

    /**
     * The shown idleEffect never sets reconnect.
     */
    data class IdleEffect(val sleep: Boolean, val wake: Boolean, val reconnect: Boolean)

    /** The core's lifecycle, phase and end code as read from its status. */
    data class CoreView(val lifecycle: String, val phase: String, val endCode: String)

    fun idleEffect(userConnected: Boolean, deviceIdle: Boolean): IdleEffect =
        when {
            /**
             * With no tunnel up, every effect is false whatever the idle state.
             */
            !userConnected -> IdleEffect(false, false, false)
            /**
             * Idle gives sleep only and non-idle gives wake only, so sleep and wake are never both
             * true.
             */
            deviceIdle -> IdleEffect(true, false, false)
            else -> IdleEffect(false, true, false)
        }

    // Drives the bound core by the idle edge: on idle it sleeps, and on the
    // exit edge it wakes.
    fun applyIdle(
        userConnected: Boolean,
        deviceIdle: Boolean,
        sleep: () -> Unit,
        wake: () -> Unit,
    ) {
        val e = idleEffect(userConnected, deviceIdle)
        // sleep is invoked before wake, though at most one of them runs.
        if (e.sleep) sleep()
        if (e.wake) wake()
    }

    /** True when the core is waiting to reconnect because it was put to sleep. */
    fun isCoreSleep(view: CoreView?): Boolean {
        // A missing view means the status was unreadable, and that is treated as not asleep.
        if (view == null) return false
        // reconnect_wait may appear in either lifecycle or phase, but endCode must be "sleep". A
        // reconnect_wait with any other end code is not sleep.
        return (view.lifecycle == "reconnect_wait" || view.phase == "reconnect_wait") &&
            view.endCode == "sleep"
    }

    /** Runs [push] only when the generation has not moved since it was captured. */
    fun applyWakeProbe(capturedGeneration: Long, generationNow: Long, push: () -> Unit): Boolean {
        if (!wakeProbeCurrent(capturedGeneration, generationNow)) return false
        push()
        return true
    }

    /**
     * True only when the device is neither a router nor a television.
     */
    fun usesDozeSleep(router: Boolean, television: Boolean): Boolean = !router && !television

    fun wakeProbeCurrent(capturedGeneration: Long, generationNow: Long): Boolean =
        capturedGeneration == generationNow
}

/** Production binding: the latch's timer scheduled through a real handler. */
fun bindDozeSleepTimer(
    handler: Handler,
    delivery: DozeNetDelivery,
    onReplayed: (String) -> Unit = {},
): DozeSleepTimer = DozeSleepTimer(
    delivery = delivery,
    postDelayed = { r, ms -> handler.postDelayed(r, ms) },
    removeCallbacks = { r -> handler.removeCallbacks(r) },
    onReplayed = onReplayed,
)
