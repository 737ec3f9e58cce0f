/*
 * Downloads a country's split-routing profile and, for countries that need one, its IP table
 * through CloudApi, merges each reply with what SplitStore already holds, saves what changed and
 * aggregates the IP text with CidrTable. downloadAndCache runs the full refresh in order:
 * normalize the country, fetch the profile, fetch the IP table, take status parts, optionally
 * request IP ranges, then throw only if nothing usable remains. Failed requests fall back to
 * cached data, while every catch rethrows cancellation. loadCached builds the same result shape
 * from the store alone.
 */
package com.ellerel.app.split

import android.util.Log
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.i18n.AppLanguage
import kotlin.coroutines.cancellation.CancellationException

object SplitDownloader {
    private const val TAG = "SplitDownloader"

    suspend fun downloadAndCache(
        api: CloudApi,
        country: String,
        lang: AppLanguage,
    ): SplitDownloadResult {
        val cc = SplitCountries.normalize(country)
        // A blank or "AUTO" country throws here before any network call, whereas the other entry
        // points return an error ProfileFetch instead.
        if (cc.isEmpty() || cc == "AUTO") throw CloudException("country required")
        val nowSec = System.currentTimeMillis() / 1000
        // A profile failure is only recorded in profileErr, and the method still goes on to the IP
        // table.
        var (profile, profileErr) = fetchProfile(api, cc, nowSec)
        var ip: CidrAggregate? = null
        var ipErr: String? = null
        if (SplitCountries.needsIpTable(cc)) {
            try {
                // The stored SHA is sent as the version, and the reply's unchanged flag then
                // decides whether the cached text stands.
                val sha = SplitStore.loadIpSha(cc)
                val ipFetch = api.splitIp(cc, sha)
                val prevIp = SplitStore.loadIpText(cc)
                val merged = SplitCacheMerge.ipAfterFetch(prevIp, ipFetch.text, ipFetch.unchanged)
                if (merged.isNullOrBlank()) {
                    // An unchanged table with cached text is not an error; nothing is aggregated then.
                    if (!ipFetch.unchanged || prevIp.isNullOrBlank()) {
                        // An unchanged reply with no cached text reads "unchanged", and a changed
                        // reply that merges to nothing reads the bad-table key.
                        ipErr = if (ipFetch.unchanged) "unchanged" else "err.split_ip_bad"
                    }
                } else {
                    // Only a changed reply is written, so an unchanged one never rewrites the
                    // stored text or SHA, and a blank SHA keeps the previous one.
                    if (!ipFetch.unchanged) {
                        SplitStore.saveIpText(cc, merged)
                        if (ipFetch.sha256.isNotBlank()) {
                            SplitStore.saveIpSha(cc, ipFetch.sha256)
                        }
                    }
                    ip = CidrTable.aggregate(merged)
                }
            } catch (e: Throwable) {
                // Rethrown so the broad catch does not swallow coroutine cancellation.
                if (e is CancellationException) throw e
                ipErr = e.message
                Log.w(TAG, "split-ip $cc: ${e.message}")
                // The cached table is still aggregated on failure, so ip can be non-null while
                // ipErr is set.
                val prevIp = SplitStore.loadIpText(cc)
                if (!prevIp.isNullOrBlank()) ip = CidrTable.aggregate(prevIp)
            }
        }
        // Parts are taken before the ranges request, so that request's outcome never appears in
        // the status.
        val parts = statusParts(cc, profile, profileErr, ip, ipErr)

        val ver = profile?.ipRangesVersion ?: 0L
        if (SplitIpRanges.shouldFetch(ver)) {
            try {
                val rangesBody = api.splitIpRanges(cc, ver)
                // The body is only measured for this log line, and it is neither stored nor
                // returned.
                Log.i(TAG, "split-ip-ranges version=$ver bytes=${rangesBody.toString().length}")
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Log.w(TAG, "split-ip-ranges $cc: ${e.message}")
            }
        }

        // Throws only when both profile and ip are missing and at least one error exists. For
        // example, a failed profile fetch with no cache for a country without an IP table throws
        // profileErr. ipErr is non-null here whenever profileErr is null.
        if (profile == null && ip == null && (profileErr != null || ipErr != null)) {
            throw CloudException(profileErr ?: ipErr!!)
        }
        val status = SplitStatusLine.format(lang, parts)
        return SplitDownloadResult(
            country = cc,
            profile = profile,
            ip = ip,
            message = status,
            status = parts,
        )
    }

    /** Fetches through the decoy gate and returns only the profile; does not touch the IP table. */
    suspend fun fetchProfileUnapplied(api: CloudApi, country: String, decoyOn: Boolean): CachedSplitProfile? =
        fetchProfileForDecoy(api, country, decoyOn)?.profile

    /** Refreshes probe targets; not gated by [SplitGate]. */
    suspend fun fetchProbeTargets(api: CloudApi, country: String): ProfileFetch {
        val cc = SplitCountries.normalize(country)
        if (cc.isEmpty() || cc == "AUTO") {
            return ProfileFetch(null, "country required")
        }
        val prevProbe = SplitStore.loadProbeTargets(cc)
        return try {
            // Only a positive stored version is sent, and 0 is left out of the query by
            // SplitEndpoints.profile.
            val ver = prevProbe?.takeIf { it.version > 0 }?.version ?: 0
            val body = api.splitProfile(cc, ver)
            val merged = ServerProbeTargets.mergeRecord(prevProbe, body.toString())
            // A null merge leaves the stored targets untouched, and the result then carries null
            // JSON and version 0.
            if (merged != null) {
                SplitStore.saveProbeTargets(cc, merged)
            }
            ProfileFetch(
                profile = null,
                error = null,
                probeTargetsJson = merged?.probeTargetsJson,
                probeVersion = merged?.version ?: 0,
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Log.w(TAG, "split-profile $cc: ${e.message}")
            // On failure the previously stored targets are returned alongside the error.
            ProfileFetch(
                profile = null,
                error = e.message,
                probeTargetsJson = prevProbe?.probeTargetsJson,
                probeVersion = prevProbe?.version ?: 0,
            )
        }
    }

    /** Decoy profile refresh; gated by [SplitGate]. */
    suspend fun fetchProfileForDecoy(
        api: CloudApi,
        country: String,
        decoyOn: Boolean,
    ): ProfileFetch? {
        // splitOn is passed as false, so only the decoy purpose and decoyOn reach the gate. A
        // closed gate yields null, which differs from an error result.
        if (!SplitGate.shouldFetch(splitOn = false, SplitGate.FetchPurpose.DECOY, decoyOn)) {
            return null
        }
        val cc = SplitCountries.normalize(country)
        if (cc.isEmpty() || cc == "AUTO") {
            return ProfileFetch(null, "country required")
        }
        val nowSec = System.currentTimeMillis() / 1000
        return fetchProfile(api, cc, nowSec, ProfileFetchKind.DECOY)
    }

    private suspend fun fetchProfile(
        api: CloudApi,
        cc: String,
        nowSec: Long,
        kind: ProfileFetchKind = ProfileFetchKind.ROUTING,
    ): ProfileFetch {
        return try {
            val prev = SplitStore.loadProfile(cc)
            val body = api.splitProfile(cc, SplitRefreshPlan.versionForRequest(prev, cc))
            val merged = SplitCacheMerge.profileAfterFetch(
                prev,
                body.toString(),
                country = cc,
                nowSec = nowSec,
                kind = kind,
            )
            // The same body also feeds the probe targets, so routing and decoy fetches refresh
            // them too whenever a merge results.
            val probeMerged = ServerProbeTargets.mergeRecord(
                SplitStore.loadProbeTargets(cc),
                body.toString(),
            )
            if (probeMerged != null) {
                SplitStore.saveProbeTargets(cc, probeMerged)
            }
            // With no merge the cached profile is kept, and "unchanged" is reported only when
            // there is no cache to fall back on.
            if (merged == null) {
                return ProfileFetch(
                    profile = prev,
                    error = if (prev == null) "unchanged" else null,
                    probeTargetsJson = probeMerged?.probeTargetsJson,
                    probeVersion = probeMerged?.version ?: 0,
                )
            }
            SplitStore.saveProfile(merged, cc)
            // Probe targets from the separate merge take precedence over those inside the merged
            // profile.
            ProfileFetch(
                profile = merged,
                error = null,
                probeTargetsJson = probeMerged?.probeTargetsJson ?: merged.probeTargetsJson,
                probeVersion = probeMerged?.version ?: merged.version,
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Log.w(TAG, "split-profile $cc: ${e.message}")
            // On failure the cached profile is returned with the error, and the probe fields keep
            // their defaults.
            ProfileFetch(SplitStore.loadProfile(cc), error = e.message)
        }
    }

    /** Loads cached data without network. */
    fun loadCached(country: String, lang: AppLanguage): SplitDownloadResult {
        val cc = SplitCountries.normalize(country)
        // No profile is looked up for "AUTO", and IP text is only read when needsIpTable holds.
        val profile = if (cc != "AUTO") SplitStore.loadProfile(cc) else null
        val ipText = if (SplitCountries.needsIpTable(cc)) SplitStore.loadIpText(cc) else null
        // Blank text counts as no table, so ipCount stays null rather than 0.
        val ip = ipText?.takeIf { it.isNotBlank() }?.let { CidrTable.aggregate(it) }
        val parts = statusParts(cc, profile, null, ip, null)
        val status = SplitStatusLine.format(lang, parts)
        return SplitDownloadResult(cc, profile, ip, status, parts)
    }

    /**
     * ipCount stays null without a table, unlike 0 for an empty one. DNS rules match kind "dns"
     * ignoring case. noIpTable is true only with no table, no error, and a country for which
     * needsIpTable is false.
     */
    private fun statusParts(
        country: String,
        profile: CachedSplitProfile?,
        profileErr: String?,
        ip: CidrAggregate?,
        ipErr: String?,
    ): SplitStatusParts = SplitStatusParts(
        country = country,
        hasProfile = profile != null,
        dnsCount = profile?.rules?.count { it.kind.equals("dns", ignoreCase = true) } ?: 0,
        profileErr = profileErr,
        ipCount = ip?.cidrs?.size,
        ipCapped = ip?.capped == true,
        ipErr = ipErr,
        noIpTable = ip == null && ipErr == null && !SplitCountries.needsIpTable(country),
    )
}
