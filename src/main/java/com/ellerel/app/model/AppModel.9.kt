package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.NodeCatalog
import com.ellerel.app.core.NodeHealthProbe
import com.ellerel.app.core.NodeProbeQuality
import com.ellerel.app.core.NodeSelect
import com.ellerel.app.data.DefaultServers
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.NodeTitles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppModel(
    private val prefs: PrefsStore,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * Replaced as a whole on each probe and used by NodeCatalog.select for later connects.
     */
    private var qualities: Map<String, NodeProbeQuality> = emptyMap()

    fun setCustomEndpoint(host: String, pin: String, sni: String) {
        _state.update { it.copy(customHost = host, customPin = pin, customSni = sni) }
        // The port is always saved as "443", whatever the preset uses.
        scope.launch { prefs.saveCustomEndpoint(host, "443", pin, sni) }
    }

    /** 仅在选择“自动”时探测节点质量。 */
    suspend fun ensureProbedForAutoConnect() {
        val selected = _state.value.selectedServerId
        if (selected != "auto") return
        probeNodeQualities()
    }

    /** 返回最近一次探测得到的节点质量。 */
    fun nodeQualities(): Map<String, NodeProbeQuality> = qualities

    suspend fun probeNodeQualities() {
        val nodes = probeCandidates()
        // With no online nodes, earlier qualities and the probing flag stay as they were.
        if (nodes.isEmpty()) return
        _state.update { it.copy(probing = true) }
        try {
            val results = withContext(Dispatchers.IO) {
                NodeHealthProbe.probeAll(nodes, endpointsReachable = { true })
            }
            qualities = results.associateBy { it.nodeId }
            // Nodes without a median RTT are stored as 0, so the UI cannot tell them apart from a
            // 0 ms result.
            val map = results.associate { it.nodeId to (it.rttMsMedian ?: 0L) }.toMutableMap()
            // The "auto" entry copies the RTT of the node pickBest would choose, and is left out
            // when no node wins or the winner has no median.
            NodeSelect.pickBest(nodes, qualities)?.let { best ->
                qualities[best.id]?.rttMsMedian?.let { map["auto"] = it }
            }
            _state.update { it.copy(qualities = map) }
        } finally {
            _state.update { it.copy(probing = false) }
        }
    }

    private fun probeCandidates(): List<CloudNode> {
        val s = _state.value
        return NodeCatalog.online(s.nodes)
    }

    fun resolvedNodeForConnect(): CloudNode? {
        val s = _state.value
        val node = if (s.selectedServerId == "custom") {
            builtinAsNode("custom")
        } else {
            NodeCatalog.select(s.nodes, s.selectedServerId, qualities)
        }
        // Points DNS at the node's country, or its region when country is null, before the
        // connection starts.
        node?.let { DnsRuntime.onServerRegion(node.country ?: node.region) }
        return node
    }

    fun builtinAsNode(id: String): CloudNode? {
        val s = _state.value
        val preset = when (id) {
            "custom" -> DefaultServers.byId("custom")
            "sg" -> DefaultServers.PRIMARY
            "kr" -> DefaultServers.KR
            "auto" -> DefaultServers.PRIMARY
            else -> DefaultServers.byId(id)
        }
        val host = if (preset.custom) s.customHost else preset.host
        val pin = if (preset.custom) s.customPin else preset.pin
        val sni = if (preset.custom) s.customSni.ifBlank { "www.edge-host.example" } else preset.sni
        // A blank host, such as an unset custom endpoint, gives no node to connect to.
        if (host.isBlank()) return null
        val region = when (preset.id) {
            "sg" -> "SG"
            "kr" -> "KR"
            else -> null
        }
        return CloudNode(
            preset.id,
            preset.label,
            host,
            preset.port,
            sni,
            pin,
            region,
            displayName = preset.label,
            enabled = true,
            protocol = "quic",
        )
    }

    fun displayNameForSelection(lang: AppLanguage = _state.value.language): String {
        val s = _state.value
        if (s.selectedServerId == "auto") return lang.t("srv.smart")
        // A catalog entry with the same id takes precedence over the built-in titles below.
        s.nodes.find { it.serverId == s.selectedServerId }?.let { return it.displayName(lang) }
        return when (s.selectedServerId) {
            "sg" -> NodeTitles.countryName("SG", lang)
            "kr" -> NodeTitles.countryName("KR", lang)
            "custom" -> s.customHost.ifBlank { lang.t("srv.custom") }
            else -> lang.t("srv.auto")
        }
    }

    fun vpnPassword(): String = secrets.password()
}
