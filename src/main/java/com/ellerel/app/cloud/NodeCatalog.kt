/*
 * Picks a cloud node: nodes explicitly offline or without a host are dropped, legacy region ids
 * collapse to auto, and auto tries NodeSelect.pickBest, then the first non-exclusive node, then
 * any online node.
 */
package com.ellerel.app.cloud

import com.ellerel.app.core.NodeProbeQuality
import com.ellerel.app.core.NodeSelect

object NodeCatalog {

    /**
     * Normalize stored region selection.
     * `kr`, `sg` and `custom` map to automatic (`auto`) best node.
     */
    fun normalizeSelection(id: String): String = when (id) {
        "kr", "sg", "custom" -> "auto"
        else -> id
    }

    fun online(nodes: List<CloudNode>): List<CloudNode> =
        nodes.filter { it.online != false && !it.host.isNullOrBlank() }

    fun select(
        nodes: List<CloudNode>,
        selection: String,
        qualities: Map<String, NodeProbeQuality> = emptyMap()
    ): CloudNode? {
        val online = online(nodes)
        val sel = normalizeSelection(selection)
        // An explicit id matching no online node yields null, with no fallback.
        if (sel != "auto") return online.firstOrNull { it.serverId == sel }
        return NodeSelect.pickBest(online, qualities) ?: online.firstOrNull { it.exclusive != true } ?: online.firstOrNull()
    }
}
