package com.ellerel.app.vpn

/**
 * Decides how an explicit network reconnect is carried out. Entry point: [call].
 */
object ExplicitNetReconnect {
    enum class Call { START_VPN, HARD_END, RECONNECT_NOW }
    /** Action taken inside an already running service. */
    enum class InService { HARD_END, RECONNECT_NOW }

    fun useRunningService(serviceUp: Boolean, wantConnected: Boolean): Boolean =
        serviceUp && wantConnected

    /** The "active" phase ends hard; every other phase reconnects. */
    fun inService(phase: String): InService =
        when (phase) {
            "active" -> InService.HARD_END
            else -> InService.RECONNECT_NOW
        }

    /**
     * For example, serviceUp=true with wantConnected=false gives START_VPN. Only a running service
     * that should be connected consults the phase.
     */
    fun call(serviceUp: Boolean, wantConnected: Boolean, phase: String): Call =
        if (!useRunningService(serviceUp, wantConnected)) {
            Call.START_VPN
        } else {
            when (inService(phase)) {
                InService.RECONNECT_NOW -> Call.RECONNECT_NOW
                InService.HARD_END -> Call.HARD_END
            }
        }
}
