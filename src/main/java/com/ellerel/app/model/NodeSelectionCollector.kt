package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.vpn.ElleRelService
import com.ellerel.app.vpn.VpnBridge
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Observes the (nodes, selectedServerId) pair while the tunnel is wanted or
// running, works out which node is current (the known current id, else the
// node whose host matches the running host, else the selected id unless it
// is "auto"), pushes it as the node candidate and records it as current.
internal class NodeSelectionCollector(private val model: SessionModel) : FlowCollector<Pair<List<CloudNode>, String>> {
    override suspend fun emit(value: Pair<List<CloudNode>, String>) {
        val nodes = value.first
        val selected = value.second
        // While the user is connecting or there are no nodes, the candidate is left alone.
        if (nodes.isEmpty() || model._state.value.userConnecting) return
        val shouldRefresh = ElleRelService.wantConnected ||
            ElleRelService.isRunning()
        if (!shouldRefresh) return
        // Ports are stripped on both sides; an empty last host never matches.
        val running = VpnBridge.lastHost.substringBefore(':')
        val candidate = model._state.value.currentNodeId ?: run {
            val id = nodes.firstOrNull {
                running.isNotEmpty() && it.host?.substringBefore(':') == running
            }?.id
            when {
                id != null -> id
                // "auto" with no host match yields a null candidate, which is still pushed.
                selected == "auto" -> null
                else -> selected
            }
        }
        model.pushNodeCandidates(candidate)
        // Only fills an unset current id, so an existing choice is never overwritten.
        if (candidate != null && model._state.value.currentNodeId == null) {
            model._state.update { s -> s.copy(currentNodeId = candidate) }
        }
    }
}
