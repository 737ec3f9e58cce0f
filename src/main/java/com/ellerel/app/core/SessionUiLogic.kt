package com.ellerel.app.core

import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.UiText

/** Pure session → UI mapping. */
object SessionUiLogic {

    fun isProtected(phase: String, vpnRunning: Boolean, voidVpn: Boolean = false, tunnelPingState: String = "off"): Boolean =
        if (voidVpn && vpnRunning) {
            true
        } else {
            val values = setOf("pending", "stalled")
            phase == "active" && vpnRunning && (tunnelPingState !in values)
        }

    /** System VPN 是否应视为已建立（不等同于可用性）。 */
    fun isSystemVpnUp(
        phase: String,
        vpnRunning: Boolean,
        userConnecting: Boolean,
    ): Boolean {
        if (vpnRunning) {
            return true
        }
        if (userConnecting) {
            return true
        }
        if (phase == "connecting") {
            return true
        }
        return phase == "disconnecting"
    }

    fun isBusy(phase: String, vpnRunning: Boolean, userConnecting: Boolean): Boolean =
        if (userConnecting) {
            true
        } else if (phase == "disconnecting") {
            true
        } else if (phase == "connecting") {
            true
        } else {
            vpnRunning &&
                phase != "active" &&
                phase != "error" &&
                phase != "idle"
        }

    fun connectionState(
        phase: String,
        vpnRunning: Boolean,
        userConnecting: Boolean,
        reconnecting: Boolean,
        voidVpn: Boolean,
    ): ConnectionState =
        if (isProtected(phase, vpnRunning, voidVpn)) {
            ConnectionState.Connected
        } else if (phase == "error" && !userConnecting) {
            ConnectionState.Error
        } else if (reconnecting) {
            ConnectionState.Reconnecting
        } else if (isBusy(phase, vpnRunning, userConnecting) && phase != "disconnecting") {
            ConnectionState.Connecting
        } else {
            ConnectionState.Idle
        }

    fun stateLabel(
        state: ConnectionState,
        t: (String) -> String = { UiText.t(AppLanguage.En, it) },
    ): String = when (state) {
        ConnectionState.Idle -> t("state.idle")
        // Detail line uses connectingDetail(); keep hero title neutral.
        ConnectionState.Connecting -> t("state.connecting")
        ConnectionState.Connected -> t("state.connected")
        ConnectionState.Reconnecting -> t("state.reconnecting")
        ConnectionState.Error -> t("state.error")
    }

    /** Dominant single line — avoids showing three states at once. */
    fun heroTitle(
        phase: String,
        vpnRunning: Boolean,
        userConnecting: Boolean,
        reconnecting: Boolean = false,
        voidVpn: Boolean = false,
        t: (String) -> String = { UiText.t(AppLanguage.En, it) },
    ): String =
        if (isProtected(phase, vpnRunning, voidVpn)) {
            t("home.protected")
        } else if (reconnecting) {
            t("home.reconnecting_sub")
        } else if (phase == "disconnecting") {
            t("home.disconnecting")
        } else if (phase == "error" && !userConnecting) {
            t("state.error")
        } else if (isBusy(phase, vpnRunning, userConnecting) || phase == "connecting") {
            t("home.connecting_sub")
        } else {
            t("home.unprotected")
        }

    /**
     * One-shot connect UX: after the user asked for a connection, keep showing
     * "正在连接" until the native session is actually active. Do not bounce back to
     * idle just because VPN permission / service start lags behind the first broadcast.
     */
    /** Keep Connect in connecting state until native is active (avoid premature idle). */
    fun shouldHoldConnecting(
        userConnecting: Boolean,
        uiPhase: String,
        vpnRunning: Boolean,
        nativePhase: String,
        connectAgeMs: Long,
    ): Boolean {
        if (vpnRunning && nativePhase == "active") return false
        if (nativePhase == "error" || nativePhase == "disconnecting") return false
        if (connectAgeMs !in 0..45_000L) return false
        return when {
            userConnecting -> nativePhase != "active"
            // After reboot restore: UI may flash Idle before VPN_RUNNING broadcast lands.
            uiPhase == "connecting" && !vpnRunning && nativePhase == "idle" -> true
            else -> false
        }
    }

    /** Status line shown while [shouldHoldConnecting] (avoid flashing Idle).
     *  [lifecycle] is the canonical lifecycle token; when present and not idle it
     *  takes the lifecycle path. Callers without one pass "" and take the
     *  nativePhase path. */
    fun heldConnectMessage(
        uiMessage: String,
        nativePhase: String,
        nativeMessage: String,
        t: (String) -> String = { UiText.t(AppLanguage.En, it) },
        lifecycle: String = "",
    ): String = when {
        // Lifecycle path: native message, then UI message, then generic connecting copy.
        lifecycle.isNotBlank() && lifecycle != "idle" ->
            nativeMessage.ifBlank { uiMessage.ifBlank { t("home.connecting_sub") } }
        nativePhase == "idle" || StatusCopy.isIdleToken(nativeMessage) ->
            uiMessage.ifBlank { t("home.connecting_sub") }
        nativeMessage.trim().isEmpty() || StatusCopy.isIdleToken(nativeMessage.trim()) ->
            uiMessage.ifBlank { t("home.connecting_sub") }
        else -> nativeMessage.trim()
    }

    /** Foreground notification phase while a one-shot connect is in flight: the
     *  service reports "connecting" until native is active, errored or disconnecting. */
    fun notificationPhaseWhileStarting(
        serviceRunning: Boolean,
        nativePhase: String,
    ): String =
        if (
            serviceRunning &&
            nativePhase != "active" &&
            nativePhase != "error" &&
            nativePhase != "disconnecting"
        ) {
            "connecting"
        } else {
            nativePhase
        }

    fun heroSubtitle(
        phase: String,
        message: String,
        vpnRunning: Boolean,
        userConnecting: Boolean,
        errorText: String?,
        reconnecting: Boolean = false,
        voidVpn: Boolean = false,
        pathDecisionNote: String? = null,
        reasserting: Boolean = false,
        t: (String) -> String = { UiText.t(AppLanguage.En, it) },
        lifecycle: String = "",
    ): String {
        val protected = isProtected(phase, vpnRunning, voidVpn)
        val busy = isBusy(phase, vpnRunning, userConnecting)
        // Error copy only when neither protected nor busy.
        if (!errorText.isNullOrBlank() && !protected && !busy) {
            return scrub(errorText, phase, t)
        }
        if (phase == "disconnecting") return t("home.disconnecting")
        // Make `reasserting` observable before path/reconnect copy can hide it.
        if (reasserting) return t("home.reasserting")
        if (!pathDecisionNote.isNullOrBlank()) return scrub(pathDecisionNote, phase, t)
        // Canonical lifecycle owns the line when it prefers its own label; a blank label falls through.
        if (LifecycleStatus.prefersOwnLabel(lifecycle)) {
            val label = presentToken(message, t)
            if (label.isNotBlank()) return label
        }
        return when {
            // voidVpn + protected keeps generic VPN copy instead of the internal tunnel line.
            voidVpn && protected ->
                scrub(message.trim(), phase, t).ifEmpty { t("home.void_on") }
            reconnecting -> t("home.reconnecting_sub")
            protected -> t("state.connected")
            busy || phase == "connecting" -> {
                val detail = connectingDetail(message, t)
                val ready = t("state.connected")
                val hasTunnel = detail.contains("Fixed") ||
                    detail.contains("datagram") ||
                    detail.contains("")
                if (vpnRunning && phase != "active") {
                    when {
                        detail.isNotEmpty() && detail != ready && detail != "" && !hasTunnel ->
                            scrub(detail, phase, t)
                        else -> t("home.handshaking")
                    }
                } else {
                    when {
                        detail.isNotEmpty() && detail != ready && detail != "" ->
                            scrub(detail, phase, t)
                        else -> t("home.connecting_sub")
                    }
                }
            }
            phase == "error" ->
                scrub(message.trim(), phase, t).ifEmpty { t("home.failed") }
            else -> t("home.tap_circle")
        }
    }

    /** Connecting hint under the power button — avoid duplicating ring contents. */
    fun connectingDetail(
        message: String,
        t: (String) -> String = { UiText.t(AppLanguage.En, it) },
    ): String {
        val raw = message.trim()
        return if (raw == t("state.connecting") || raw == "state.connecting" || raw == "") {
            t("home.connecting_sub")
        } else {
            raw
        }
    }

    /** Map CJK-laden engine / log lines to a localized fallback for display only. */
    private fun scrub(raw: String, phase: String, t: (String) -> String): String {
        if (!StatusCopy.containsCjk(raw)) return raw
        return t(StatusCopy.fallbackKey(phase, raw))
    }

    fun connectHint(
        phase: String,
        vpnRunning: Boolean,
        userConnecting: Boolean,
        voidVpn: Boolean = false,
        t: (String) -> String = { UiText.t(AppLanguage.En, it) },
    ): String {
        val busy = isBusy(phase, vpnRunning, userConnecting)
        val protected = isProtected(phase, vpnRunning, voidVpn)
        return when {
            busy -> t("home.wait")
            protected -> t("home.tap_disconnect")
            else -> t("home.tap_connect")
        }
    }

    fun shouldDisconnectOnTap(phase: String, vpnRunning: Boolean, voidVpn: Boolean = false): Boolean =
        isProtected(phase, vpnRunning, voidVpn) || vpnRunning || phase == "disconnecting"

    fun looksLikeReconnect(message: String, sawActive: Boolean, phase: String): Boolean {
        if (!sawActive) return false
        if (StatusCopy.looksLikeReconnect(message)) return true
        // Native blind retry / session restart goes active → connecting without a reconnect message.
        return phase == "connecting"
    }

    /** Reconnecting chrome only after THIS established session actually drops. */
    fun showReconnecting(
        establishedThisAttempt: Boolean,
        message: String,
        phase: String,
        lifecycle: String = "",
    ): Boolean {
        if (!establishedThisAttempt) return false
        if (lifecycle.isNotBlank()) {
            return lifecycle == "reconnect_wait" ||
                lifecycle == "reconnecting"
        }
        return looksLikeReconnect(message, sawActive = true, phase = phase)
    }

    /** Path resume can reassert/renegotiate without marking the session reconnecting. */
    fun isReassertMessage(message: String): Boolean {
        val m = message.trim()
        return m.contains("") ||
            m.contains("reassert", ignoreCase = true) ||
            m.contains("Renegotiat") ||
            m == "home.reasserting" ||
            m == "key:home.reasserting"
    }

    fun freshAttemptMessage(
        establishedThisAttempt: Boolean,
        message: String,
        lifecycle: String = "",
    ): String {
        if (establishedThisAttempt) return message
        if (lifecycle.isNotBlank()) return message
        if (StatusCopy.looksLikeReconnect(message) || isReassertMessage(message)) {
            return "home.connecting_sub"
        }
        return message
    }

    private fun presentToken(raw: String, t: (String) -> String): String {
        val m = raw.trim()
        if (m.isEmpty() || StatusCopy.containsCjk(m)) return t("life.unknown")
        if (m.startsWith("key:")) {
            val parts = m.removePrefix("key:").split(*charArrayOf())
            var out = t(parts.firstOrNull().orEmpty().ifBlank { "life.unknown" })
            parts.drop(1).forEachIndexed { i, arg ->
                out = out.replace("%${i + 1}", arg).replace("", arg)
            }
            return if (StatusCopy.containsCjk(out)) t("life.unknown") else out
        }
        if (
            m.startsWith("life.") ||
            m.startsWith("auth.") ||
            m.startsWith("home.") ||
            m.startsWith("state.") ||
            m.startsWith("conn.") ||
            m.startsWith("")
        ) {
            val translated = t(m)
            return if (StatusCopy.containsCjk(translated)) t("life.unknown") else translated
        }
        return m
    }

    /**
     * Foreground notification content while a one-shot/restore connect is in flight:
     * the shown status, or [withEllipsis] when it is empty or matches [bare].
     */
    fun connectingNotification(
        shown: String,
        bare: String,
        withEllipsis: String,
    ): String {
        val trimmed = shown.trim()
        if (trimmed.isEmpty()) return withEllipsis
        val base = trimmed.trimEnd(*charArrayOf())
        if (bare.trim().trimEnd(*charArrayOf()).isNotEmpty() && base.equals(bare.trim().trimEnd(*charArrayOf()), ignoreCase = true)) {
            return withEllipsis
        }
        return trimmed
    }
}
