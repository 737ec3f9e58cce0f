/*
 * Suspends until a single wakeup arrives on runtime.upstreamWakeups, and consumes it.
 */
package com.ellerel.app.mifi

internal class UpstreamWakeupReceiver(private val runtime: DawnMiFiRuntime) {
    suspend fun run() {
        runtime.upstreamWakeups.receive()
    }
}
