/*
 * Stateless helpers: classify upstream probe results, measure distance between coordinates, back
 * off after failures, decide when to scan, and check a captive-portal URL.
 */
package com.ellerel.app.mifi

import java.net.URI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object UpstreamPolicy {
    enum class Health { CHECKING, ONLINE, CAPTIVE, OFFLINE }

    fun health(http: Int?, https: Int?, captive: Boolean): Health = when {
        // A 200, redirect or 511 on the plain HTTP probe counts as CAPTIVE even when HTTPS
        // succeeded; null codes end as OFFLINE.
        captive || http in setOf(200, 301, 302, 303, 307, 308, 511) -> Health.CAPTIVE
        http == 204 && https == 204 -> Health.ONLINE
        else -> Health.OFFLINE
    }

    fun distance(lat: Double, lon: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat)
        val dLon = Math.toRadians(lon2 - lon)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // Haversine result in metres, using 12,742 km as twice a 6,371 km radius; clamping stops
        // rounding from giving NaN.
        return 12_742_000.0 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt((1 - a).coerceIn(0.0, 1.0)))
    }

    /**
     * 0 failures gives 60 s, 3 gives 480 s, and 5 would give 1,920 s but is capped at 1,800 s.
     */
    fun cooldown(failures: Int): Long = (60_000L shl failures.coerceIn(0, 5)).coerceAtMost(30 * 60_000L)

    fun scanReason(now: Long, last: Long, interval: Long, healthyWifi: Boolean, stopped: Boolean, entered: Boolean): String? {
        val cooldown = 30_000L
        // A 30 s minimum gap blocks every reason, including region entry.
        if (now - last < cooldown) return null
        if (entered) return "region_enter"
        if (stopped) return "motion_stopped"
        // Example: interval 60 s with healthy Wi-Fi needs 5 minutes since the last scan before
        // "timer" is returned.
        val fallback = if (healthyWifi) maxOf(interval, 5 * 60_000L) else interval
        return "timer".takeIf { now - last >= fallback }
    }

    fun portalUrl(value: String?): String? {
        val text = value ?: return null
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        return text.takeIf {
            // The original text is returned, never a normalized URI; relative values fail because
            // they have no host.
            uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null &&
                text.length <= 2048 && text.all { it.code >= 32 }
        }
    }
}
