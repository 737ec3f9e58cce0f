package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// The (nodes, selectedServerId) projection of the app state flow.
internal class MappedFlow(private val source: Flow<AppUiState>) : Flow<Pair<List<CloudNode>, String>> {
    /**
     * Cold: each collect subscribes to the source anew.
     */
    override suspend fun collect(collector: FlowCollector<Pair<List<CloudNode>, String>>) = source.collect(MappedCollector(collector))
}
