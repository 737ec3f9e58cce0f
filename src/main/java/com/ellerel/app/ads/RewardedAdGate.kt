package com.ellerel.app.ads

import kotlinx.coroutines.delay
import java.util.Locale

object RewardedAdGate {
    private const val PRESENT_TIMEOUT_MS = 4_000L

    /**
     * This always returns false, whatever the locale.
     */
    fun adsEnabled(locale: Locale = Locale.getDefault()): Boolean {
        return false
    }

    /**
     * Waits before the connect path proceeds when ads are enabled and a
     * username is given. Always returns null.
     */
    suspend fun presentBeforeConnect(
        username: String = "",
        locale: Locale = Locale.getDefault(),
    ): String? {
        if (!adsEnabled(locale)) return null
        if (username.isBlank()) return null
        // This wait of 4,000 ms runs only when ads are enabled and a username is given.
        delay(PRESENT_TIMEOUT_MS)
        return null
    }
}
