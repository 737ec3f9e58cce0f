/*
 * Builds the node-candidate JSON and the policy JSON that are sent to the engine. Fixed mode emits
 * only the pinned node. Smart mode emits each node that has a resolved pin and a non-blank host,
 * tagged with its region, probe verdict and auth time. A volatile snapshot of candidate hosts is
 * kept and replaced as a whole.
 */
package com.ellerel.app.core

import com.ellerel.app.cloud.CloudNode
import org.json.JSONArray
import org.json.JSONObject

/** 构造下发给引擎的节点候选 JSON。 */
object NodeCandidates {

    /** 线程安全快照：整体替换，不就地修改。 */
    @Volatile
    var candidateHosts: List<String> = emptyList()
        private set

    const val MODE_SMART = "smart"
    /** 固定线路：仅下发 [fixedNode]。 */
    const val MODE_FIXED = "fixed"

    fun json(
        smart: Boolean,
        nodes: List<CloudNode>,
        currentId: String?,
        qualities: Map<String, NodeProbeQuality> = emptyMap(),
        authMs: Map<String, Long> = emptyMap(),
        defaultPort: Int = 443,
        /** [MODE_FIXED] 时钉住的线路；null 时节点列表为空。 */
        fixedNode: CloudNode? = null,
    ): String {
        // Fixed mode ignores nodes and currentId and does not check the pin. A fixed node with a
        // blank host gives an empty nodes array but can still set current.
        if (!smart) {
            val fixed = JSONArray()
            fixedNode?.let { n ->
                nodeJson(n, defaultPort, qualities, authMs)?.let { fixed.put(it) }
            }
            return JSONObject().put("mode", MODE_FIXED).put("nodes", fixed).apply {
                fixedNode?.id?.takeIf { it.isNotBlank() }?.let { put("current", it) }
            }.toString()
        }
        val arr = JSONArray()
        // The current node's region is written at the top level. It is null when currentId matches
        // no node.
        val cur = nodes.find { it.id == currentId }
        val region = cur?.let { regionOf(it) }
        for (n in nodes) {
            // Only smart mode skips nodes without a resolved pin.
            if (n.resolvedPin().isEmpty()) continue
            nodeJson(n, defaultPort, qualities, authMs)?.let { arr.put(it) }
        }
        return JSONObject().put("mode", MODE_SMART).put("nodes", arr).apply {
            region?.let { put("region", it) }
            currentId?.takeIf { it.isNotBlank() }?.let { put("current", it) }
        }.toString()
    }

    private fun nodeJson(
        n: CloudNode,
        defaultPort: Int,
        qualities: Map<String, NodeProbeQuality>,
        authMs: Map<String, Long>,
    ): JSONObject? {
        // A missing or blank host drops the node completely.
        val addr = n.host?.trim().orEmpty()
        if (addr.isEmpty()) return null
        return JSONObject()
            .put("node_id", n.id)
            .put("address", addr)
            .put("port", n.port ?: defaultPort)
            .put("pin", n.resolvedPin())
            .put("vpn_protocol", n.vpnProtocolNormalized)
            .put("probe_protocols", JSONArray(probeProtocols(n)))
            .apply {
                n.sni?.trim()?.takeIf { it.isNotEmpty() }?.let { put("sni", it) }
                regionOf(n)?.let { put("region", it) }
                // The ok field is written only when the node was actually probed, so zero attempts
                // leave it out rather than marking the node unreachable.
                qualities[n.id]?.let { q ->
                    if (q.attempts > 0) put("ok", q.isReachable())
                }
                // Auth times of zero or less are left out.
                authMs[n.id]?.takeIf { it > 0 }?.let { put("auth_ms", it) }
            }
    }

    fun rememberHosts(hosts: Collection<String>) {
        // Hosts are trimmed, blanks removed and duplicates dropped while keeping first-seen order.
        // For example, [" a ", "a", ""] becomes ["a"].
        candidateHosts = hosts.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /** TLS 传输节点只探测自身协议；其余探测 quic 与 tls13。 */
    fun probeProtocols(n: CloudNode): List<String> {
        // TLS-transport nodes probe only their own normalised protocol.
        if (n.isTlsTransport) return listOf(n.vpnProtocolNormalized)
        return listOf("quic", "tls13")
    }

    private fun regionOf(n: CloudNode): String? {
        // Country is used only when region is null. A blank region gives null without falling back
        // to country.
        return (n.region ?: n.country)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }

    // 下发引擎策略：auto_switch 随 smart 开关。
    fun policyJson(smart: Boolean): String =
        "{\"auto_switch\":${if (smart) 1 else 0},\"packet_channel_reopen_on_ready\":0}"
}
