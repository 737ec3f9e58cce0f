package com.ellerel.app.cloud

import org.json.JSONObject

/**
 * Traffic quota and usage of an account. `quota_bytes` and `used_total_bytes` are read from the
 * `usage` object of `/api/me` first, then from the user object; a null or non-positive quota means
 * unlimited. The *Known flags tell whether the portal sent the key at all.
 */
internal data class TrafficFields(
    val trafficQuotaBytes: Long?,
    val usedTotalBytes: Long,
    val quotaKnown: Boolean,
    val usedKnown: Boolean,
) {
    companion object {
        fun parse(user: JSONObject, usage: JSONObject?): TrafficFields {
            val quotaSrc = listOfNotNull(usage, user).firstOrNull { it.has("quota_bytes") }
            val usedSrc = listOfNotNull(usage, user).firstOrNull { it.has("used_total_bytes") && !it.isNull("used_total_bytes") }
            return TrafficFields(
                trafficQuotaBytes = quotaSrc?.takeUnless { it.isNull("quota_bytes") }?.optLong("quota_bytes")?.takeIf { it > 0 },
                usedTotalBytes = usedSrc?.optLong("used_total_bytes", 0L)?.coerceAtLeast(0L) ?: 0L,
                quotaKnown = quotaSrc != null,
                usedKnown = usedSrc != null,
            )
        }
    }
}
