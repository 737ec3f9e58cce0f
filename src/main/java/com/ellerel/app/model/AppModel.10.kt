package com.ellerel.app.model

import android.app.Application
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.TunnelMode
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.decoy.DecoyController
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.split.RegionDetect
import com.ellerel.app.split.RegionDetectAndroid
import com.ellerel.app.split.ServerProbeTargets
import com.ellerel.app.split.SplitCountries
import com.ellerel.app.split.SplitDownloader
import com.ellerel.app.split.SplitGate
import com.ellerel.app.split.SplitRefreshSession
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.split.SplitStore
import com.ellerel.app.tv.TvDevices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The lateinit fields must be assigned before bootstrapSplit or setDecoyTraffic runs; touching
 * them earlier throws UninitializedPropertyAccessException.
 */
class AppModel {
    private lateinit var app: Application
    private lateinit var prefs: PrefsStore
    private val _state: MutableStateFlow<AppUiState> = MutableStateFlow(AppUiState())
    private val splitRefresh = SplitRefreshSession()
    private lateinit var scope: CoroutineScope

    var onSplitToggled: (() -> Unit)? = null

    /** Fired when [SplitRuntime.country] changes. */
    var onSplitCountryChanged: (() -> Unit)? = null

    /** Fired when [SplitRuntime.serverProbeTargetsJson] changes. */
    var onServerProbeTargetsChanged: (() -> Unit)? = null

    /**
     * Loads the stored probe targets for [country] into [SplitRuntime] without notifying listeners.
     */
    private fun stageStoredProbeTargets(country: String, clearIfMissing: Boolean = false) {
        val loaded = SplitStore.loadProbeTargetsJson(country)
        // With clearIfMissing, the outcome depends on SplitRuntime.country still holding the
        // previous country, so this must run before the country is reassigned.
        SplitRuntime.serverProbeTargetsJson = if (clearIfMissing) {
            ServerProbeTargets.runtimeAfterRegionChange(SplitRuntime.country, country, loaded)
        } else {
            loaded
        }
    }

    /** Publishes the stored probe targets when [country] is the current split country. */
    private fun publishStoredProbeTargets(country: String) {
        // The comparison is on normalized codes. A missing stored entry never clears the runtime
        // value, and listeners fire only on an actual change.
        if (SplitCountries.normalize(country) == SplitCountries.normalize(SplitRuntime.country)) {
            val loaded = SplitStore.loadProbeTargetsJson(country)
            if (loaded != null && SplitRuntime.serverProbeTargetsJson != loaded) {
                SplitRuntime.serverProbeTargetsJson = loaded
                onServerProbeTargetsChanged?.invoke()
            }
        }
    }

    private suspend fun bootstrapSplit(savedIn: PrefsStore.Saved) {
        var saved = savedIn
        _state.update { it.copy(decoyTraffic = saved.decoyTraffic) }
        DecoyController.userEnabled = saved.decoyTraffic
        val record = prefs.splitRegionRecord()
        val signals = RegionDetectAndroid.read(app)
        val boot = RegionDetect.boot(
            record.storedCode,
            record.priorInstall,
            signals.localeCountry,
            signals.zoneCountry,
        )
        val (storedRoute, askMode) = prefs.tunnelModeRecord()
        // Locale country first, then time zone country, then the detected region.
        val regionCountry = signals.localeCountry ?: signals.zoneCountry ?: boot.country ?: ""
        val initial = TunnelMode.initial(
            storedRoute,
            record.priorInstall,
            askMode,
            if (storedRoute == null) {
                NativeCore.defaultTunnelModeForRegion(regionCountry)
            } else {
                null
            },
            TvDevices.isTelevisionDevice(app),
            FeatureFlags.mifiEnabled,
        )
        if (storedRoute == null) {
            // Persist the resolved starting mode when none was stored yet.
            prefs.setRouteSplit(initial.routeSplit)
            // This keeps the local copy in step with what was just persisted, so the mode and
            // routing below use the resolved value.
            saved = saved.copy(routeSplit = initial.routeSplit)
        }
        NativeCore.tunnelMode = TunnelMode.fromRouteSplit(saved.routeSplit)
        FallbackDns.onCountry(regionCountry)
        if (initial.ask) _state.update { it.copy(ask = true) }
        SplitRuntime.routeSplitEnabled = saved.routeSplit
        if (SplitGate.routing(saved.routeSplit)) {
            // When the picker is needed, this returns early, leaving SplitRuntime.country
            // untouched and skipping the table refresh until a country is chosen.
            if (boot.showPicker) {
                _state.update {
                    it.copy(country = "", detectedCountry = "", source = "unset", showPicker = true)
                }
                return
            }
            prefs.setSplitCountry(boot.country, true)
            // Targets are staged silently before the country changes, so onSplitCountryChanged
            // listeners already see the new country's targets.
            stageStoredProbeTargets(boot.country)
            SplitRuntime.routeSplitEnabled = saved.routeSplit
            assignSplitCountry(boot.country)
            SplitRuntime.geoSource = boot.source
            val loaded = SplitDownloader.loadCached(boot.country, _state.value.language)
            val epoch = splitRefresh.currentEpoch()
            splitRefresh.withLock { refreshSplitTables("boot") }
        } else {
            if (boot.showPicker) {
                _state.update {
                    it.copy(
                        splitActive = false,
                        country = "",
                        detectedCountry = "",
                        source = "unset",
                        showPicker = true,
                    )
                }
            } else {
                prefs.setSplitCountry(boot.country, true)
                stageStoredProbeTargets(boot.country)
                assignSplitCountry(boot.country)
                SplitRuntime.geoSource = boot.source
                _state.update {
                    it.copy(
                        splitActive = false,
                        country = boot.country,
                        detectedCountry = boot.country,
                        source = boot.source,
                        showPicker = false,
                    )
                }
            }
            // This runs whether or not the picker is shown, so no split routing stays applied
            // while the mode is off.
            clearAppliedSplitRouting()
            if (!boot.showPicker) {
                // Tables are still refreshed in the background when split routing is off.
                refreshSplitTables("boot")
            }
        }
    }

    /** Sets [SplitRuntime.country]; returns whether it changed. */
    private fun assignSplitCountry(country: String?): Boolean {
        // The listener fires after the assignment, so it reads the new value. Setting the same
        // country, including null twice, does not notify.
        val changed = SplitRuntime.country != country
        SplitRuntime.country = country
        if (changed) onSplitCountryChanged?.invoke()
        return changed
    }

    fun setDecoyTraffic(on: Boolean) {
        // The UI and controller update at once. Persisting and refreshing run later on scope, and
        // a refresh happens only when decoy traffic is turned on.
        _state.update { it.copy(decoyTraffic = on) }
        DecoyController.userEnabled = on
        scope.launch {
            prefs.setDecoyTraffic(on)
            if (on) refreshSplitTables("decoy_toggle")
        }
    }
}
