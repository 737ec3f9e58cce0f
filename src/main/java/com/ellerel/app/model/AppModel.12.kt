package com.ellerel.app.model

import android.content.Context
import android.util.Log
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.decoy.DecoyController
import com.ellerel.app.split.CachedSplitProfile
import com.ellerel.app.split.ProfileFetchKind
import com.ellerel.app.split.ServerProbeTargets
import com.ellerel.app.split.SplitCountries
import com.ellerel.app.split.SplitDownloadResult
import com.ellerel.app.split.SplitDownloader
import com.ellerel.app.split.SplitGate
import com.ellerel.app.split.SplitRefreshPlan
import com.ellerel.app.split.SplitRefreshSession
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.split.SplitStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppModel(
    private val appContext: Context,
    private val prefs: AppPrefs,
) {
    private val api = CloudApi(prefs)
    internal val splitRefresh = SplitRefreshSession()

    internal val _state = MutableStateFlow(AppUiState(vpnRunning = VpnLink.running))
    val state: StateFlow<AppUiState> = _state

    // Split routing on: refresh the routing tables for the resolved country.
    // Split routing off: only the decoy profile and/or the probe targets are refreshed.
    internal suspend fun refreshSplitTablesLocked(reason: String) {
        // Captured before any suspension. Results are applied only while the epoch is unchanged,
        // so a refresh started before a newer one cannot overwrite it.
        val epochAtStart = splitRefresh.currentEpoch()
        val snapshot = _state.value
        val routingDue =
            SplitGate.shouldFetch(
                snapshot.routeSplit,
                SplitGate.FetchPurpose.ROUTING,
            )
        val decoyDue =
            SplitGate.shouldFetch(
                snapshot.routeSplit,
                SplitGate.FetchPurpose.DECOY,
                snapshot.decoyTraffic,
            )

        if (routingDue) {
            if (snapshot.regionPickerRequired) return
            val country = snapshot.splitCountryResolved
            if (country.isBlank()) return

            var result =
                SplitDownloader.loadCached(country, snapshot.language)
            val lastAttempt = SplitStore.loadAttempt(country)
            val attemptedAtMs = System.currentTimeMillis()
            val ipNeeded = SplitCountries.needsIpTable(country)
            val ipCached = !SplitStore.loadIpText(country).isNullOrBlank()
            if (!SplitRefreshPlan.routingDue(
                    profile = result.profile,
                    ipNeeded = ipNeeded,
                    ipCached = ipCached,
                    lastAttemptMs = lastAttempt.atMs,
                    lastAttemptOk = lastAttempt.ok,
                    nowMs = attemptedAtMs,
                )
            ) {
                Log.i(
                    "SplitDownloader",
                    "split_profile_fetch result=skipped version=${result.profile?.version ?: 0} country=$country reason=$reason",
                )
                // Even when no download is due, the cached result is still accepted so that state
                // reflects what is on disk.
                acceptSplitDownload(
                    epochAtStart,
                    result,
                    snapshot.splitCountry,
                    country,
                    snapshot.splitGeoSource,
                )
                return
            }

            _state.update {
                it.copy(splitTableLoading = true)
            }

            try {
                // Reads the current language, which may differ from the snapshot's if it changed
                // after the snapshot was taken.
                val language = _state.value.language
                var downloadFailed = false
                try {
                    result =
                        SplitDownloader.downloadAndCache(
                            api,
                            country,
                            language,
                        )
                } catch (t: Throwable) {
                    // Fall back to whatever is cached; report the error only when nothing is.
                    val loaded =
                        SplitDownloader.loadCached(country, language)
                    // A cached profile or IP table is kept as is. The exception message is shown
                    // only when neither exists.
                    result =
                        if (loaded.status.hasProfile || loaded.status.ipCount != null) {
                            loaded
                        } else {
                            val failedStatus =
                                loaded.status.copy(
                                    profileDetail = t.message ?: "download failed",
                                )
                            loaded.copy(
                                splitTableStatus = SplitStatusLine.format(language, failedStatus),
                                status = failedStatus,
                            )
                        }
                    // Set even when a cached fallback was found, so the attempt is still recorded
                    // as failed.
                    downloadFailed = true
                }
                val attemptOk =
                    SplitRefreshPlan.routingAttemptOk(
                        downloadFailed,
                        result.status.profileErr,
                        result.status.ipErr,
                    )
                // The attempt time is persisted only when recordSharedAttempt returns true.
                if (SplitRefreshPlan.recordSharedAttempt(ProfileFetchKind.ROUTING)) {
                    SplitStore.saveAttempt(country, System.currentTimeMillis(), attemptOk)
                }
                Log.i(
                    "SplitDownloader",
                    "split_profile_fetch result=${if (attemptOk) "ok" else "fail"} version=${result.profile?.version ?: 0} country=$country reason=$reason",
                )
                acceptSplitDownload(
                    epochAtStart,
                    result,
                    snapshot.splitCountry,
                    country,
                    snapshot.splitGeoSource,
                )
            } finally {
                // Always cleared, even when the download or acceptSplitDownload throws.
                _state.update {
                    it.copy(splitTableLoading = false)
                }
            }
            return
        }

        // Split routing is off here, so any applied routing is removed before the decoy or probe
        // refresh.
        clearAppliedSplitRoutingLocked()
        val countryResolved = snapshot.splitCountryResolved
        val canFetchRouting =
            !snapshot.regionPickerRequired &&
                countryResolved.isNotBlank()
        if (decoyDue && canFetchRouting) {
            val decoyApplied =
                refreshDecoyProfileOnly(
                    epochAtStart = epochAtStart,
                    reason = reason,
                )
            // Probe targets are fetched only when the decoy path made no fetch. A decoy fetch
            // already publishes the stored probe targets.
            if (!decoyApplied && ServerProbeTargets.fetchInGlobalMode(reason)) {
                refreshProbeTargetsOnly(
                    epochAtStart = epochAtStart,
                    reason = reason,
                )
            }
            return
        }
        if (
            canFetchRouting &&
            ServerProbeTargets.fetchInGlobalMode(reason)
        ) {
            refreshProbeTargetsOnly(
                epochAtStart = epochAtStart,
                reason = reason,
            )
            return
        }
        // If the decoy is due but no country is available, nothing is fetched and nothing is
        // logged.
        if (!decoyDue) {
            Log.i(
                "SplitDownloader",
                "split_profile_fetch result=skipped reason=global mode=$reason",
            )
        }
    }

    private fun acceptSplitDownload(
        epochAtStart: Long,
        result: SplitDownloadResult,
        splitCountry: String,
        splitCountryResolved: String,
        splitGeoSource: String,
    ) {
        // Passes the live routeSplit value, not the snapshot's, because the mode may have changed
        // during the download.
        splitRefresh.accept(
            currentState = _state.value.routeSplit,
            epochAtStart = epochAtStart,
            result = result,
            apply = { applySplitDownload(it, splitCountry, splitCountryResolved, splitGeoSource) },
            clearApplied = { clearAppliedSplitRoutingLocked() },
        )
    }

    /**
     * Returns true only when a network fetch was made, even if its result is then discarded.
     * Returns false when no country is usable or the fetch was skipped.
     */
    private suspend fun refreshDecoyProfileOnly(
        epochAtStart: Long,
        reason: String,
    ): Boolean {
        val snapshot = _state.value
        if (snapshot.regionPickerRequired) return false
        val country = snapshot.splitCountryResolved
        if (country.isBlank()) return false

        val cached = SplitDownloader.loadCached(country, snapshot.language)
        val lastAttempt = SplitStore.loadDecoyAttempt(country)
        val nowMs = System.currentTimeMillis()
        if (!SplitRefreshPlan.decoyDue(cached.profile, lastAttempt.atMs, lastAttempt.ok, nowMs)) {
            Log.i(
                "SplitDownloader",
                "split_profile_fetch result=skipped version=${cached.profile?.version ?: 0} country=$country reason=$reason purpose=decoy",
            )
            // A newer refresh has started, so this one must not publish stale decoy or probe data.
            if (splitRefresh.currentEpoch() != epochAtStart) {
                return false
            }
            publishDecoy(cached.profile)
            publishStoredProbeTargets(country)
            return false
        }

        val fetched =
            SplitDownloader.fetchProfileForDecoy(
                api = api,
                country = country,
                needIpTable = true,
            )
        // Returns true even though the result is dropped, because a fetch still happened.
        if (splitRefresh.currentEpoch() != epochAtStart) return true
        // The resolved country changed during the fetch, so this result belongs to another
        // country.
        if (_state.value.splitCountryResolved != country) return true

        // When the fetch yields no profile, the cached one is published instead.
        val profile = fetched?.profile ?: cached.profile
        val ok = fetched?.error == null && profile != null
        SplitStore.saveDecoyAttempt(country, System.currentTimeMillis(), ok)
        Log.i(
            "SplitDownloader",
            "split_profile_fetch result=${if (ok) "ok" else "fail"} version=${profile?.version ?: 0} country=$country reason=$reason purpose=decoy",
        )
        publishDecoy(profile)
        publishStoredProbeTargets(country)
        return true
    }

    private suspend fun refreshProbeTargetsOnly(
        epochAtStart: Long,
        reason: String,
    ) {
        val snapshot = _state.value
        if (snapshot.regionPickerRequired) return
        val country = snapshot.splitCountryResolved
        if (country.isBlank()) return

        val fetched = SplitDownloader.fetchProbeTargets(api, country)
        if (splitRefresh.currentEpoch() != epochAtStart) return
        if (_state.value.splitCountryResolved != country) return
        // Split routing was turned on during the fetch. The routing path now owns the probe
        // targets, so nothing is published here.
        if (_state.value.routeSplit) return

        publishStoredProbeTargets(country)
        Log.i(
            "SplitDownloader",
            "split_profile_fetch result=${if (fetched.error == null) "ok" else "fail"} version=${fetched.probeVersion} country=$country reason=$reason purpose=probe",
        )
    }

    // Hands the decoy settings derived from the profile to the decoy controller.
    private fun publishDecoy(profile: CachedSplitProfile?) {
        DecoyController.publishServerDecoy(SplitRefreshPlan.decoyArgument(profile))
    }

}
