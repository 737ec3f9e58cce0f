/*
 * Turns a JSON status string into an immutable session snapshot and derives UI-facing values from
 * it. fromJson reads every key through tolerant helpers that accept numbers or numeric strings and
 * fall back to defaults. It then picks one message token through a priority chain across
 * AuthRetryUi, ReconnectPolicy and LifecycleStatus. A core-sleep condition overrides that chain
 * and clears the fatal-auth fields. The phase-based properties map the phase string to i18n keys
 * and to active and busy flags.
 */
package com.ellerel.app.core

import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.UiText
import org.json.JSONObject

/**
 * The defaults describe an idle session with no data, and this is also the base for the
 * parse-failure snapshot.
 */
data class SessionStatus(
    val phase: String = "idle",
    val message: String = "",           // message token; UI localizes
    val serverHost: String = "",
    val serverIp: String? = null,
    val vip: String? = null,
    val vpnDownMbps: Double = 0.0,
    val vpnUpMbps: Double = 0.0,
    val rttMs: Long = 0,
    val uptimeS: Long = 0,
    val routeMode: String = "full",
    val usedTotalGb: Double = 0.0,
    val monthlyQuotaGb: Double? = null, // null when absent
    val accountMsg: String = "",
    val pathLossPct: Double = -1.0,     // <0 = unknown
    val endCode: String = "",
    val endAtMs: Long = 0,             // unix ms the session ended; 0 = none
    val clockOffsetMs: Long = 0,        // client-server clock offset
    val errorCode: String = "",         // empty when none
    val authFailCode: Int = 0,
    val lifecycle: String = "",
    val retryInMs: Long = 0,            // ms until next auto-retry (0=none)
    val retryAtMs: Long = 0,            // unix epoch ms of next attempt
    val phaseSinceMs: Long = 0,         // unix ms the current phase began
    // Tunnel reachability state; "off" when absent or blank.
    val tunnelPingState: String = "off",
    val innerRxMs: Long = 0,
    val livenessWindowMs: Long = 0,
    // Core echoes the split mode; UI may disagree before the echo.
    val splitMode: Boolean = false,
    val lastErrorKind: String = "",
    val authCode: Int? = null,
    val authMessage: String? = null,
    val authFatalReason: String? = null,
    val authFatalThisDial: Boolean = false,
    val transport: String = "",
    val transportSwitchNode: Boolean = false,
    val transportSwitchReason: String = "",
    val nodeSwitched: NodeSwitched? = null,
    val nodeSwitching: Boolean = false,
    val tunReadyPending: Boolean = false,
    val nodeCurrent: String = "",
    val nodeRecovering: Boolean = false,
    val nodeCurrentHost: String = "",
    val authAction: String = "",
    val authStopKind: String = "",
) {
    /** 阶段的 i18n 键。 */
    val phaseKey: String
        get() = when (phase) {
            "active" -> "state.connected"
            "connecting" -> "conn.connecting"
            "idle" -> "state.idle"
            "error" -> "state.error"
            "disconnecting" -> "conn.disconnecting"
            else -> phase
        }

    // Always resolves in English whatever the device locale. An unknown phase such as "paused" is
    // passed through unchanged as its own key.
    val phaseLabel: String
        get() = UiText.t(AppLanguage.En, phaseKey)

    // Only "active" counts, so splitEchoDisagrees stays false while connecting even if the split
    // flags differ.
    val isActive: Boolean get() = phase == "active"

    // True for connecting, active and disconnecting, and false for idle, error and any
    // unrecognised phase.
    val isBusy: Boolean
        get() = phase == "connecting" || phase == "active" || phase == "disconnecting"

    /** In-session split echo disagrees with the UI. */
    fun splitEchoDisagrees(uiSplit: Boolean): Boolean =
        isActive && splitMode != uiSplit

    companion object {
        /**
         * nowMs can be injected so the retry countdown built by LifecycleStatus.messageToken can
         * be computed against a fixed clock.
         */
        fun fromJson(json: String, nowMs: Long = System.currentTimeMillis()): SessionStatus {
            return try {
                val o = JSONObject(json)
                val phase = o.optString("phase", "idle")
                val endCode = optStringFlexible(o, "end_code")
                val errorCode = optStringFlexible(o, "error_code")
                val message = o.optString("message", "")
                // The trimmed lifecycle is used both for the message chain and for the stored
                // field, so they stay consistent.
                val lifecycle = optStringFlexible(o, "lifecycle").trim()
                val retryAtMs = optLongFlexible(o, "retry_at_ms")
                val retryInMs = optLongFlexible(o, "retry_in_ms")
                val lastErrorKind = optStringFlexible(o, "last_error_kind").trim()
                val authCode = optIntOrNull(o, "auth_code")
                val authMessage = optNullableString(o, "auth_message")
                val rawAuthFatalReason = optNullableString(o, "auth_fatal_reason")
                // The raw reason is still passed to fatalMessageKey below, while only the
                // normalized form is stored.
                val authFatalReason = AuthRetryUi.normalizeReason(rawAuthFatalReason)
                val authFailCode = optIntFlexible(o, "auth_fail_code")
                // Action and stop kind are trimmed and lowercased once, and the same values go to
                // stopKindMessageKey and into the snapshot.
                val authAction = optStringFlexible(o, "auth_action").trim().lowercase()
                val authStopKind = optStringFlexible(o, "auth_stop_kind").trim().lowercase()
                // Computed once because it drives three outputs: the message token,
                // authFatalReason and authFatalThisDial.
                val coreSleep = AuthRetryUi.isCoreSleep(endCode, errorCode)
                // The first match wins. Core sleep gives "life.reconnecting". Otherwise the retry
                // snapshot, then the stop-kind key, then the fatal key are tried in that order,
                // each used if non-null. After them comes "auth.clock_skew", and finally the
                // lifecycle token.
                val msgToken = when {
                    coreSleep -> "life.reconnecting"
                    else -> AuthRetryUi.retryMessageSnapshot(
                        lastErrorKind,
                        lifecycle,
                        retryInMs,
                        endCode,
                    )
                        ?: AuthRetryUi.stopKindMessageKey(authAction, authStopKind)
                        ?: AuthRetryUi.fatalMessageKey(rawAuthFatalReason, authCode, authFailCode)
                        ?: if (ReconnectPolicy.isClockSkew(endCode, errorCode)) {
                            "auth.clock_skew"
                        } else {
                            // This fallback is the only branch that sees the raw message text and
                            // nowMs.
                            LifecycleStatus.messageToken(
                                lifecycle,
                                message,
                                phase,
                                retryAtMs,
                                nowMs,
                            )
                        }
                }
                // message holds the derived token rather than the raw "message" key. accountMsg is
                // localized here with the phase, so the UI receives it ready to show.
                SessionStatus(
                    phase = phase,
                    message = msgToken,
                    serverHost = o.optString("server_host", ""),
                    serverIp = optStrOrNull(o, "server_ip"),
                    vip = optStrOrNull(o, "vip"),
                    vpnDownMbps = o.optDouble("vpn_down_mbps", 0.0),
                    vpnUpMbps = o.optDouble("vpn_up_mbps", 0.0),
                    rttMs = o.optLong("rtt_ms", 0),
                    uptimeS = o.optLong("uptime_s", 0),
                    routeMode = o.optString("route_mode", "full"),
                    usedTotalGb = o.optDouble("used_total_gb", 0.0),
                    monthlyQuotaGb = if (o.has("monthly_quota_gb") && !o.isNull("monthly_quota_gb"))
                        o.optDouble("monthly_quota_gb") else null,
                    accountMsg = StatusCopy.localizeKey(o.optString("account_msg", ""), phase),
                    pathLossPct = o.optDouble("path_loss_pct", -1.0),
                    endCode = endCode,
                    endAtMs = optLongFlexible(o, "end_at_ms"),
                    clockOffsetMs = optLongFlexible(o, "clock_offset_ms"),
                    errorCode = errorCode,
                    authFailCode = authFailCode,
                    lifecycle = lifecycle,
                    retryInMs = retryInMs,
                    retryAtMs = retryAtMs,
                    phaseSinceMs = optLongFlexible(o, "phase_since_ms"),
                    tunnelPingState = o.optString("tunnel_ping_state", "off").ifBlank { "off" },
                    innerRxMs = optLongFlexible(o, "inner_rx_ms"),
                    livenessWindowMs = optLongFlexible(o, "liveness_window_ms"),
                    splitMode = optBoolFlexible(o, "split_mode"),
                    lastErrorKind = lastErrorKind,
                    authCode = authCode,
                    authMessage = authMessage,
                    // 睡眠语义优先于 fatal 叙事
                    authFatalReason = if (coreSleep) null else authFatalReason,
                    authFatalThisDial = !coreSleep &&
                        optBoolFlexible(o, "auth_fatal_this_dial"),
                    transport = optStringFlexible(o, "transport").trim(),
                    transportSwitchNode = optBoolFlexible(o, "transport_switch_node"),
                    transportSwitchReason = optStringFlexible(o, "transport_switch_reason").trim(),
                    nodeSwitched = NodeSwitched.parse(o),
                    nodeSwitching = optBoolFlexible(o, "node_switching"),
                    tunReadyPending = optBoolFlexible(o, "tun_ready_pending"),
                    nodeCurrent = optStringFlexible(o, "node_current").trim(),
                    nodeRecovering = optBoolFlexible(o, "node_recovering"),
                    nodeCurrentHost = optStringFlexible(o, "node_current_host").trim(),
                    authAction = authAction,
                    authStopKind = authStopKind,
                )
            } catch (_: Exception) {
                // Any exception, including malformed JSON, yields phase "error" with this literal
                // text and every other field at its default.
                SessionStatus(phase = "error", message = "status parse failed")
            }
        }

        /** Treats a blank value or the literal string "null" as absent. */
        private fun optStrOrNull(o: JSONObject, key: String): String? {
            // Missing, JSON null, blank, or the literal text "null" all give null. For example,
            // {"vip":"  "} results in vip = null.
            if (!o.has(key) || o.isNull(key)) return null
            val v = o.optString(key)
            return if (v.isBlank() || v == "null") null else v
        }

        /** Flexible Long read; tolerates numeric or stringified values. */
        internal fun optLongFlexible(o: JSONObject, key: String): Long {
            // Missing or null gives 0, so callers cannot tell absent from zero. Numbers are
            // truncated (12.9 becomes 12), " 42 " parses to 42, and "abc" or a boolean gives 0.
            if (!o.has(key) || o.isNull(key)) return 0L
            return when (val v = o.opt(key)) {
                is Number -> v.toLong()
                is String -> v.trim().toLongOrNull() ?: 0L
                else -> 0L
            }
        }

        /**
         * Unlike optIntFlexible, absence and unparsable strings give null, so a present code of 0
         * stays distinct from no code.
         */
        internal fun optIntOrNull(o: JSONObject, key: String): Int? {
            if (!o.has(key) || o.isNull(key)) return null
            val v = o.opt(key) ?: return null
            if (v == JSONObject.NULL) return null
            return when (v) {
                is Number -> v.toInt()
                is String -> v.trim().toIntOrNull()
                else -> null
            }
        }

        /**
         * Non-string values are stringified, so 401 becomes "401", while blank text or the text
         * "null" gives null.
         */
        internal fun optNullableString(o: JSONObject, key: String): String? {
            if (!o.has(key) || o.isNull(key)) return null
            val v = o.opt(key) ?: return null
            if (v == JSONObject.NULL) return null
            val s = v.toString()
            return if (s.isBlank() || s == "null") null else s
        }

        /**
         * Same rules as optLongFlexible but narrowed with Number.toInt, so values outside the Int
         * range are narrowed as Kotlin's toInt defines. Missing or unparsable input gives 0.
         */
        internal fun optIntFlexible(o: JSONObject, key: String): Int {
            if (!o.has(key) || o.isNull(key)) return 0
            return when (val v = o.opt(key)) {
                is Number -> v.toInt()
                is String -> v.trim().toIntOrNull() ?: 0
                else -> 0
            }
        }

        /**
         * Numbers go through toInt first, so 2 gives true and 0.5 gives false. Strings are true
         * only for "true" in any case without surrounding spaces, or for "1" after trimming, so
         * "2" gives false.
         */
        internal fun optBoolFlexible(o: JSONObject, key: String): Boolean {
            if (!o.has(key) || o.isNull(key)) return false
            return when (val v = o.opt(key)) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                is String -> v.equals("true", true) || v.trim() == "1"
                else -> false
            }
        }

        /**
         * Any non-null value is stringified, so 7 becomes "7". Missing or null gives an empty
         * string, and callers trim where needed.
         */
        internal fun optStringFlexible(o: JSONObject, key: String): String {
            if (!o.has(key) || o.isNull(key)) return ""
            val v = o.opt(key) ?: return ""
            if (v == JSONObject.NULL) return ""
            return v.toString()
        }
    }
}
