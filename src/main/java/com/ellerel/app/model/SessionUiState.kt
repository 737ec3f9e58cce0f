/*
 * Holds an immutable snapshot of the session screen state and derives its display values through
 * SessionUiLogic. The protected, busy and system-VPN-up checks pass the raw status.phase. The
 * title, subtitle, connect hint and connection state pass presentationPhase instead, so a tunnel
 * still waiting on its ping reads as connecting in text while those checks stay unchanged. Updates
 * are made by copy, and each derived property is recomputed on every read.
 */
package com.ellerel.app.model

import com.ellerel.app.core.ConnectionState
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.core.SessionUiLogic

data class SessionUiState(
    val status: SessionStatus = SessionStatus(),
    val vpnRunning: Boolean = false,
    val userConnecting: Boolean = false,
    /** Причина разрыва последней сессии. */
    val lastDisconnectNote: String = "",
    /** Epoch ms последнего disconnect_note. */
    val lastDisconnectAt: Long = 0,
    val errorText: String? = null,
    val coverH3Enabled: Boolean = true,
    val autoConnect: Boolean = false,
    val voidVpn: Boolean = false,
    val reconnecting: Boolean = false,
    val rewardToast: String? = null,
    val nativeVersion: String = "?",
    val nativeAvailable: Boolean = false,
    val pathDecisionNote: String? = null,
    val currentNodeId: String? = null,
    val reasserting: Boolean = false,
) {
    /**
     * Uses the raw phase and passes the ping state separately, so SessionUiLogic decides how a
     * pending or stalled ping affects protection, not the presentation remap.
     */
    val isProtected: Boolean
        get() = SessionUiLogic.isProtected(status.phase, vpnRunning, voidVpn, status.tunnelPingState)

    val isBusy: Boolean
        get() = SessionUiLogic.isBusy(status.phase, vpnRunning, userConnecting)

    /** System VPN interface up. */
    val isSystemVpnUp: Boolean
        get() = SessionUiLogic.isSystemVpnUp(status.phase, vpnRunning, userConnecting)

    /** Phase shown in the UI: an active tunnel whose ping is still pending or stalled is shown as connecting. */
    private val presentationPhase: String
        get() =
            when {
                // Example: phase "active", vpnRunning true, voidVpn false and ping "stalled" gives
                // "connecting"; with voidVpn true or vpnRunning false the phase stays "active".
                status.phase == "active" &&
                    vpnRunning &&
                    !voidVpn &&
                    status.tunnelPingState in setOf("pending", "stalled") -> "connecting"
                else -> status.phase
            }

    val heroTitle: String
        get() =
            SessionUiLogic.heroTitle(
                presentationPhase,
                vpnRunning,
                userConnecting,
                reconnecting,
                voidVpn,
            )

    /**
     * Among the presentation values, only this call receives status.message, errorText,
     * pathDecisionNote, reasserting and the lifecycle, so those fields shape the subtitle alone.
     */
    val heroSubtitle: String
        get() =
            SessionUiLogic.heroSubtitle(
                presentationPhase,
                status.message,
                vpnRunning,
                userConnecting,
                errorText,
                reconnecting,
                voidVpn,
                pathDecisionNote,
                reasserting,
                lifecycle = status.lifecycle,
            )

    val connectHint: String
        get() = SessionUiLogic.connectHint(presentationPhase, vpnRunning, userConnecting, voidVpn)

    val connectionState: ConnectionState
        get() =
            SessionUiLogic.connectionState(
                presentationPhase,
                vpnRunning,
                userConnecting,
                reconnecting,
                voidVpn,
            )
}
