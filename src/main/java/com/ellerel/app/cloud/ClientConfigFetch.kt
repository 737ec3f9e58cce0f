/*
 * Gets a JSON object through the caller's get function, calling token() before each attempt and
 * retrying at most once after a 401 and a successful refresh.
 */
package com.ellerel.app.cloud

import android.util.Log
import org.json.JSONObject

/**
 * Загрузка JSON client-config с поддержкой 401 → [refreshToken] → повтор запроса.
 * Любой сбой сети/авторизации → null.
 */
internal object ClientConfigFetch {
    suspend fun fetch(
        token: () -> String,
        refreshToken: suspend () -> Boolean,
        get: suspend (String) -> Pair<Int, String>?,
    ): JSONObject? {
        var t = token().trim()
        if (t.isEmpty()) return null
        var pair = fetchOnce(get, t) ?: return null
        if (pair.first == 401) {
            // A refresh that throws counts as failed; a second 401 is not retried and yields null
            // below.
            val ok = runCatching { refreshToken() }.getOrElse { false }
            if (!ok) return null
            // The token is read again so the retry uses the refreshed value.
            t = token().trim()
            if (t.isEmpty()) return null
            pair = fetchOnce(get, t) ?: return null
        }
        val (code, body) = pair
        if (code !in 200..299) return null
        val trimmed = body.trim()
        // Only a body starting with '{' is parsed; arrays or HTML give null.
        if (!trimmed.startsWith("{")) return null
        return try {
            JSONObject(trimmed)
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun fetchOnce(
        get: suspend (String) -> Pair<Int, String>?,
        t: String,
    ): Pair<Int, String>? =
        try {
            get(t)
        } catch (e: Throwable) {
            Log.w("CloudApi", "client-config unavailable: ${e.message}")
            null
        }
}
