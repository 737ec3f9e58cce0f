/*
 * Decides what to cache after a profile or IP fetch. profileAfterFetch either parses a full new
 * profile or, when the JSON reply sets unchanged, reuses the cached profile with the reply's
 * fields overlaid. ipAfterFetch keeps the cached text on unchanged replies.
 */
package com.ellerel.app.split

import org.json.JSONException
import org.json.JSONObject

/** 拉取后合并缓存：unchanged 时沿用本地缓存并叠加服务端返回的字段，否则解析新 profile。 */
object SplitCacheMerge {
    @Throws(JSONException::class)
    fun profileAfterFetch(
        cached: CachedSplitProfile?,
        body: String,
        country: String,
        nowSec: Long,
        kind: ProfileFetchKind = ProfileFetchKind.ROUTING,
    ): CachedSplitProfile? {
        // Invalid JSON throws JSONException here; a missing unchanged flag counts as false.
        val json = JSONObject(body)
        val unchanged = json.optBoolean("unchanged", false)
        if (!unchanged) {
            val parsed = SplitStore.parseProfileJson(body)
            // A blank parsed country falls back to the country argument.
            val c = parsed.country.ifBlank { country }
            return when (kind) {
                ProfileFetchKind.ROUTING ->
                    parsed.copy(
                        country = c,
                        fetchedAt = nowSec,
                        cacheSchema = 1,
                        decoyOnly = false,
                        decoyFetchedAt = nowSec,
                    )
                // DECOY keeps the cached fetchedAt, or 0 without a cache, so only routing fetches
                // move it.
                ProfileFetchKind.DECOY ->
                    parsed.copy(
                        country = c,
                        cacheSchema = 1,
                        decoyOnly = true,
                        decoyFetchedAt = nowSec,
                        fetchedAt = cached?.fetchedAt ?: 0L,
                    )
            }
        }
        // With no cache, or one below schema 1, there is nothing to reuse, so null is returned.
        if (cached == null || cached.cacheSchema < 1) return null
        val merged = ServerProbeTargets.overlay(cached, body)
        return when (kind) {
            ProfileFetchKind.ROUTING -> merged.copy(fetchedAt = nowSec, decoyOnly = false)
            ProfileFetchKind.DECOY ->
                merged.copy(decoyOnly = true, decoyFetchedAt = nowSec)
        }
    }

    fun ipAfterFetch(cachedText: String?, body: String, unchanged: Boolean): String? {
        if (unchanged) {
            if (!cachedText.isNullOrBlank()) return cachedText
            return null
        }
        return body
    }
}
