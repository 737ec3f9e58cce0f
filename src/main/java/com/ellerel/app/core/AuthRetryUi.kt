package com.ellerel.app.core

import com.ellerel.app.i18n.StatusCopy

/**
 * Pure UI rules for auth retry / fatal UX.
 *
 * Lifecycle [reconnect_wait] is not fatal; fatal reasons are normalized against [FATAL_REASONS].
 */
object AuthRetryUi {
    const val TICK_MS = 250L

    const val SLEEP_MESSAGE_KEY = "life.reconnecting"

    const val REASON_IP_POOL = "ip_pool"
    const val REASON_SERVER_BUSY = "server_busy"

    val RETRY_REASONS = setOf(REASON_IP_POOL, REASON_SERVER_BUSY)

    /**
     * Holds the same strings as the REASON_ constants below. A reason missing here is dropped by
     * normalizeReason and never gets a message, a cache entry or a button.
     */
    val FATAL_REASONS = setOf(
        "device_limit",
        "payment_required",
        "credentials",
        "version",
        "quota",
        "expired",
        "unsupported_method",
        "auth_rejected",
        "needs_upgrade",
    )

    const val KIND_RATE_LIMITED = "auth_rate_limited"
    const val KIND_SERVER_BUSY = "server_busy"

    /** Sleep teardown — never fatal-cached. */
    const val END_SLEEP = "sleep"

    const val REASON_DEVICE_LIMIT = "device_limit"
    const val REASON_PAYMENT = "payment_required"
    const val REASON_CREDENTIALS = "credentials"
    const val REASON_VERSION = "version"
    const val REASON_QUOTA = "quota"
    const val REASON_EXPIRED = "expired"
    const val REASON_UNSUPPORTED_METHOD = "unsupported_method"
    const val REASON_AUTH_REJECTED = "auth_rejected"
    const val REASON_NEEDS_UPGRADE = "needs_upgrade"

    fun normalizeReason(raw: String?): String? {
        val v = raw?.trim().orEmpty()
        // The literal text "null" counts as absent. Any reason not in FATAL_REASONS, including
        // ip_pool and server_busy, also maps to null.
        if (v.isEmpty() || v.equals("null", ignoreCase = true)) return null
        if (v in FATAL_REASONS) return v
        return null
    }

    fun isRetryKind(lastErrorKind: String): Boolean {
        val k = lastErrorKind.trim()
        return k == KIND_RATE_LIMITED || k == KIND_SERVER_BUSY
    }

    fun snapshotSeconds(retryInMs: Long): Long {
        if (retryInMs <= 0) return 0
        // Rounds up as in ceilSeconds: 1500 ms gives 2. Zero or negative gives 0.
        return (retryInMs + 999) / 1000
    }

    fun isCoreSleep(endCode: String, errorCode: String = ""): Boolean =
        endCode.trim() == END_SLEEP || errorCode.trim() == END_SLEEP

    /** Active wait counter should be visible (not sleep). */
    fun showCountdown(
        lifecycle: String,
        remainingSeconds: Long,
        endCode: String = "",
    ): Boolean {
        if (isCoreSleep(endCode)) return false
        // reconnect_wait shows the countdown even at 0 seconds.
        return lifecycle.trim() == "reconnect_wait" || remainingSeconds > 0
    }

    /** A known fatal reason outside of sleep should be cached. */
    fun shouldRememberFatal(
        endCode: String,
        errorCode: String,
        reason: String?,
    ): Boolean {
        // Unlike the countdown checks, this also treats a "sleep" errorCode as sleep.
        if (isCoreSleep(endCode, errorCode)) return false
        return normalizeReason(reason) != null
    }

    /**
     * Encoded countdown for status resolution. Returns null for sleep / non-retry / hidden wait.
     * Uses remaining seconds derived from anchored ms.
     */
    fun retryMessage(
        lastErrorKind: String,
        lifecycle: String,
        retryAtMs: Long,
        retryInMs: Long,
        elapsedNow: Long,
        countdown: RetryCountdown,
        endCode: String = "",
    ): String? {
        if (isCoreSleep(endCode)) return null
        if (!isRetryKind(lastErrorKind)) return null
        // Calling this updates the anchor even when the countdown is then hidden.
        val secs = countdown.secondsRemaining(retryAtMs, retryInMs, elapsedNow)
        if (!showCountdown(lifecycle, secs, endCode)) return null
        return encodeRetry(lastErrorKind, secs)
    }

    /**
     * Same as [retryMessage], but from a snapshot of retry ms instead of an anchored countdown.
     */
    fun retryMessageSnapshot(
        lastErrorKind: String,
        lifecycle: String,
        retryInMs: Long,
        endCode: String = "",
    ): String? {
        if (isCoreSleep(endCode)) return null
        if (!isRetryKind(lastErrorKind)) return null
        val secs = snapshotSeconds(retryInMs)
        if (!showCountdown(lifecycle, secs, endCode)) return null
        return encodeRetry(lastErrorKind, secs)
    }

    /**
     * Encoded countdown for an already computed number of remaining seconds.
     */
    fun liveCountdown(lastErrorKind: String, remainingSeconds: Long): String? {
        if (!isRetryKind(lastErrorKind)) return null
        return encodeRetry(lastErrorKind, remainingSeconds.coerceAtLeast(0))
    }

    private fun encodeRetry(lastErrorKind: String, secs: Long): String? =
        when (lastErrorKind.trim()) {
            KIND_RATE_LIMITED -> StatusCopy.encode("auth.rate_limited", secs.toString())
            KIND_SERVER_BUSY -> StatusCopy.encode("auth.server_busy", secs.toString())
            else -> null
        }

    /**
     * Overlay a persisted fatal reason on decoded status.
     * An existing fatal reason in the status wins; active, connecting and disconnecting
     * phases are left untouched.
     */
    fun applyPersistedFatal(
        st: SessionStatus,
        reason: String?,
        authCode: Int?,
        authFailCode: Int,
    ): SessionStatus {
        // Session is authoritative while a tunnel is usable or still starting.
        if (st.phase == "active" || st.phase == "connecting" || st.phase == "disconnecting") {
            return st
        }

        // An existing fatal reason in the status wins over the persisted one.
        if (st.authFatalReason != null) return st

        // Unknown or retry-only reasons leave the status as it was.
        val donorReason = normalizeReason(reason) ?: return st
        val resolvedCode = st.authCode ?: authCode
        // authFailCode 0 means unset, so the persisted value is used.
        val resolvedFailCode = if (st.authFailCode != 0) st.authFailCode else authFailCode
        val message = fatalMessageKey(donorReason, resolvedCode, resolvedFailCode)
        return st.copy(
            phase = "error",
            message = message ?: st.message,
            lastErrorKind = st.lastErrorKind.ifBlank { "auth_fatal" },
            endCode = st.endCode.ifBlank { "auth_fatal" },
            errorCode = st.errorCode.ifBlank { "auth_fatal" },
            authFatalReason = donorReason,
            authCode = resolvedCode,
            authFailCode = resolvedFailCode,
        )
    }

    /**
     * Resolve a status message key from an auth reason / code.
     * `ip_pool` and `server_busy` are checked before the fatal reasons.
     */
    fun fatalMessageKey(reason: String?, authCode: Int?, authFailCode: Int): String? {
        // Checked on the raw reason because normalizeReason would turn these two retry reasons
        // into null.
        if (reason?.trim() == REASON_IP_POOL) return "auth.ip_pool"
        if (reason?.trim() == REASON_SERVER_BUSY) return "auth.server_busy_retry"
        return when (normalizeReason(reason)) {
            REASON_PAYMENT -> "auth.payment_required"
            REASON_EXPIRED -> "auth.expired"
            // With no authCode this resolves to fail_version_low, as in the stop kind mapping.
            REASON_NEEDS_UPGRADE -> authCode?.let { versionKey(it, authFailCode) } ?: "auth.fail_version_low"
            REASON_UNSUPPORTED_METHOD -> "auth.unsupported_method"
            REASON_DEVICE_LIMIT -> "auth.device_limit"
            REASON_QUOTA -> "auth.quota"
            REASON_CREDENTIALS -> "auth.fail_bad"
            REASON_VERSION -> versionKey(authCode, authFailCode)
            REASON_AUTH_REJECTED -> "auth.rejected"
            else -> null
        }
    }

    /**
     * Map an auth stop kind to a catalog key.
     * Returns null unless authAction is "stop", or when the kind is unknown.
     */
    fun stopKindMessageKey(authAction: String, authStopKind: String): String? {
        if (authAction.trim() != "stop") return null
        // Stop kinds use their own names: "auth", "version_incompatible" and "bad_request" are not
        // in FATAL_REASONS.
        return when (authStopKind.trim()) {
            REASON_PAYMENT -> "auth.payment_required"
            REASON_EXPIRED -> "auth.expired"
            REASON_NEEDS_UPGRADE -> "auth.fail_version_low"
            "version_incompatible" -> "auth.fail_version_high"
            REASON_DEVICE_LIMIT -> "auth.device_limit"
            REASON_QUOTA -> "auth.quota"
            "auth" -> "auth.fail_bad"
            REASON_AUTH_REJECTED -> "auth.rejected"
            "bad_request" -> "auth.fail_bad_req"
            else -> null
        }
    }

    /**
     * authCode wins over authFailCode, and authFailCode 0 means unset. (null, 425) gives high;
     * (403, 425) gives low.
     */
    fun versionKey(authCode: Int?, authFailCode: Int): String =
        if ((authCode ?: authFailCode.takeIf { it != 0 }) == 425) {
            "auth.fail_version_high"
        } else {
            "auth.fail_version_low"
        }

    /** Show reconnect CTA for device limit, payment, quota and expiry. */
    fun showReconnectButton(authFatalReason: String?): Boolean =
        normalizeReason(authFatalReason) in setOf(
            REASON_DEVICE_LIMIT,
            REASON_PAYMENT,
            REASON_QUOTA,
            REASON_EXPIRED,
        )

    /** Show manage/buy row for payment, quota and expiry. */
    fun showAccountLink(authFatalReason: String?): Boolean =
        normalizeReason(authFatalReason) in setOf(
            REASON_PAYMENT,
            REASON_QUOTA,
            REASON_EXPIRED,
        )

    /**
     * Whole seconds left; re-anchors on elapsed time whenever retry_at_ms changes.
     */
    class RetryCountdown {
        // Starting at Long.MIN_VALUE makes the first call re-anchor, unless retryAtMs itself is
        // Long.MIN_VALUE.
        private var anchorAtMs: Long = Long.MIN_VALUE
        private var anchorInMs: Long = 0
        private var anchorElapsed: Long = 0

        fun secondsRemaining(retryAtMs: Long, retryInMs: Long, elapsedNow: Long): Long {
            // Re-anchors only when retryAtMs changes; a new retryInMs with the same retryAtMs is
            // ignored, so the count keeps running down from the first anchor.
            if (retryAtMs != anchorAtMs) {
                anchorAtMs = retryAtMs
                anchorInMs = retryInMs.coerceAtLeast(0)
                anchorElapsed = elapsedNow
            }
            // elapsedNow must come from the same clock on every call. Example: anchored at 5000 ms
            // with elapsed 10000; at elapsed 11200, 3800 ms are left, which shows as 4 seconds.
            return ceilSeconds(anchorInMs - (elapsedNow - anchorElapsed))
        }

        fun ceilSeconds(leftMs: Long): Long {
            if (leftMs <= 0) return 0
            // Rounds up, so 1001 ms shows as 2 and 1000 ms as 1; the count reaches 0 only when no
            // time is left.
            return (leftMs + 999) / 1000
        }
    }
}
