package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import kotlinx.coroutines.flow.FlowCollector

// Maps each app state to its (nodes, selectedServerId) pair and forwards it.
internal class MappedCollector(private val collector: FlowCollector<Pair<List<CloudNode>, String>>) : FlowCollector<AppUiState> {
    /**
     * Forwards every state emission, even when the pair is unchanged.
     */
    override suspend fun emit(value: AppUiState) = collector.emit(value.nodes to value.selectedServerId)
}
