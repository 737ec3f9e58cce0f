package com.ellerel.app.model

import android.os.SystemClock
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.NodeCatalog
import com.ellerel.app.core.CertPinRecovery
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NodeProbeQuality
import com.ellerel.app.core.NodeSelect
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.mifi.RouterNodeRefreshGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class AppModel(
    private val prefs: PrefsStore,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    private val api: CloudApi,
    private val nodeFailureRefresh: RouterNodeRefreshGate,
) {
    internal val _state: MutableStateFlow<AppUiState> = MutableStateFlow(AppUiState())
    private var qualities: Map<String, NodeProbeQuality> = emptyMap()

    @Volatile
    private var certPinRefreshAt: Long = 0L
    private var nodeRefreshJob: Job? = null

    private suspend fun refreshNodesAfterRelogin() {
        try {
            val result = api.nodesDetailed()
            // An empty result keeps the current list and its cache instead of blanking them.
            if (result.nodes.isNotEmpty()) {
                _state.update { it.copy(nodes = result.nodes, nodesError = "") }
                prefs.saveNodesCache(result.nodes)
            }
        } catch (e: Exception) {
            // Only surface the error when there is no node list to fall back on.
            if (_state.value.nodes.isEmpty()) {
                _state.update { it.copy(nodesError = _state.value.language.t("err.nodes_refresh_fail")) }
            }
        }
    }

    private suspend fun refreshFakeCh() {
        if (secrets.token().isEmpty()) return
        try {
            val result = api.fingerprintMe()
            // An unusable result leaves the previous hello value in place.
            if (!result.usable) return
            _state.update { it.copy(helloB64 = result.helloB64) }
            prefs.saveFakeCh(result.helloB64)
        } catch (e: Exception) {
            // Best effort; failures are ignored.
        }
    }

    private fun startNodeRefreshLoop() {
        // Prevents a second polling loop when this is called again while one still runs.
        if (nodeRefreshJob?.isActive == true) return
        nodeRefreshJob = scope.launch {
            var tick = 0
            while (true) {
                // 1,800,000 ms is 30 minutes, so 48 ticks come to 24 hours between full catalog
                // reloads with MiFi on.
                delay(1_800_000L)
                tick++
                if (secrets.token().isNotEmpty() || _state.value.isLoggedIn) {
                    // With MiFi enabled the node catalog is reloaded only on every 48th tick.
                    refreshCloudAssets(!FeatureFlags.mifiEnabled || tick % 48 == 0)
                }
            }
        }
    }

    suspend fun refreshNodesForCertPin(nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
        // Check and claim happen under one lock so that only one concurrent caller per cooldown
        // window gets to refresh.
        synchronized(this) {
            if (!CertPinRecovery.mayRefresh(nowMs, certPinRefreshAt)) return false
            // The slot is claimed before refreshing, so a refresh that fails still counts against
            // the cooldown.
            certPinRefreshAt = nowMs
        }
        ConnectionJournal.event("node_catalog", "cert_pin_mismatch", JSONObject().put("cooldown_s", 60))
        refreshNodes()
        return true
    }

    fun bestNodeExcluding(excludeId: String?): CloudNode? =
        NodeSelect.pickBest(probeCandidates().filter { it.id != excludeId }, qualities)

    @Throws(JSONException::class)
    fun refreshNodesForServerFailure() {
        // The flag is tested first, so with MiFi off the gate is never asked and no slot is used.
        if (FeatureFlags.mifiEnabled &&
            nodeFailureRefresh.acquire(true, false, true, false, SystemClock.elapsedRealtime())
        ) {
            ConnectionJournal.event(
                "router_node_catalog",
                "server_unreachable_local_online",
                JSONObject().put("cooldown_s", 600),
            )
            scope.launch { refreshNodes() }
        }
    }

    fun selectServer(id: String) {
        // The normalized id, not the raw one, is shown and saved.
        val selected = NodeCatalog.normalizeSelection(id)
        _state.update { it.copy(selectedServer = selected) }
        scope.launch { prefs.setLastServerId(selected) }
    }
}
