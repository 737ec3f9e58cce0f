package com.ellerel.app.dns

import java.util.concurrent.atomic.AtomicInteger

/** Bounds in-flight local DNS relays; a saturated pool refuses work instead of blocking. */
class LocalDnsPool(val cap: Int = DEFAULT_CAP) {
    private val inflight = AtomicInteger(0)

    fun inUse(): Int = inflight.get()

    /** Takes one permit. Never blocks and never grows beyond [cap]. */
    fun tryAcquire(): Boolean {
        while (true) {
            val current = inflight.get()
            if (current >= cap) return false
            // A failed CAS means another thread changed the count, so the loop rereads it and
            // checks the cap again.
            if (inflight.compareAndSet(current, current + 1)) return true
        }
    }

    /** Releases one permit. Extra calls are harmless and cannot underflow. */
    fun release() {
        // Clamped at zero, so an unmatched release cannot open an extra permit.
        inflight.updateAndGet { if (it <= 0) 0 else it - 1 }
    }

    /**
     * Run [block] while holding a permit, or return null immediately if the pool is saturated.
     * The permit is released on all paths.
     */
    fun <T> use(block: () -> T): T? {
        // When saturated, the block is never run.
        if (!tryAcquire()) return null
        try {
            return block()
        } finally {
            release()
        }
    }

    companion object {
        const val DEFAULT_CAP = 32
    }
}
