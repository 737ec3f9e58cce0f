package com.ellerel.app.split

/**
 * Pure helpers shared by the tunnel apply paths.
 * Keeps “should we fetch?” and “which version do we report?” in ONE place.
 */
internal object SplitRefreshPlan {

    /** Whether the cached profile carries a usable rules cache. */
    fun hasRulesCache(profile: CachedSplitProfile?): Boolean =
        profile != null && profile.cacheSchema >= 1

    /** Cached version to report for [requestedCountry]; 0 when the cache is absent or for another country. */
    fun versionForRequest(profile: CachedSplitProfile?, requestedCountry: String): Int {
        if (profile == null) return 0
        if (!hasRulesCache(profile)) return 0
        val requested = SplitCountries.normalize(requestedCountry)
        val cached = SplitCountries.normalize(profile.country)
        // A blank request or a cache for another country reports 0, the same as having no cache.
        if (requested.isEmpty() || cached != requested) return 0
        return profile.version
    }

    /** Old cache schema, decoy-only cache or a missing IP table force a pull past the refresh interval. */
    private fun forced(profile: CachedSplitProfile, needsIpTable: Boolean, hasIpTable: Boolean): Boolean =
        profile.cacheSchema < 1 ||
            profile.decoyOnly ||
            (needsIpTable && !hasIpTable)

    /** Routing profile is due now. */
    fun routingDue(
        profile: CachedSplitProfile?,
        needsIpTable: Boolean,
        hasIpTable: Boolean,
        lastAttemptMs: Long,
        lastOk: Boolean,
        nowMs: Long,
    ): Boolean {
        // Without a usable cache, or when a pull is forced, the fetch stamp is passed as 0. This
        // skips the 6-hour floor, so only the failure backoff can delay the pull.
        if (profile == null || !hasRulesCache(profile) || forced(profile, needsIpTable, hasIpTable)) {
            return SplitProfileRefresh.shouldAttempt(0L, lastAttemptMs, lastOk, nowMs)
        }
        // fetchedAt is scaled by 1000 to milliseconds so it can be compared with nowMs.
        return SplitProfileRefresh.shouldAttempt(
            profile.fetchedAt * 1000L, lastAttemptMs, lastOk, nowMs,
        )
    }

    /** Decoy is independent of routing: it is timed by its own fetch stamp. */
    fun decoyDue(
        profile: CachedSplitProfile?,
        lastAttemptMs: Long,
        lastOk: Boolean,
        nowMs: Long,
    ): Boolean {
        // A missing or pre-schema cache counts as never fetched, so decoy is due unless it is in
        // backoff.
        val decoyFetchedAtMs = if (profile != null && profile.cacheSchema >= 1)
            profile.decoyFetchedAt * 1000L else 0L
        return SplitProfileRefresh.shouldAttempt(decoyFetchedAtMs, lastAttemptMs, lastOk, nowMs)
    }

    /**
     * Only routing-tier results update the shared last-attempt/ok marker, so a decoy success
     * cannot suppress the next routing retry.
     */
    fun recordSharedAttempt(kind: ProfileFetchKind): Boolean =
        kind == ProfileFetchKind.ROUTING

    /** Saved decoy bundle, or null without a profile. */
    fun decoyArgument(profile: CachedSplitProfile?): String? = profile?.decoyJson

    /** Whether both GETs are considered a routing-tier success for backoff (see [recordSharedAttempt]). */
    fun routingAttemptOk(downloadThrew: Boolean, profileErr: String?, ipErr: String?): Boolean =
        !downloadThrew && profileErr == null && ipErr == null
}
