package com.ellerel.app.vpn

/**
 * If any input fails, the system TUN is not kept.
 */
object VpnTunLifecycle {
    /**
     * True only when the tunnel is still wanted, not stopping, not in a fatal
     * state, and the app owns the TUN.
     */
    fun keepSystemTun(
        wanted: Boolean,
        stopping: Boolean,
        fatal: Boolean,
        appOwnsTun: Boolean,
    ): Boolean = wanted && !stopping && !fatal && appOwnsTun
}
