package com.ellerel.app.core

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.model.probeNodeQualityResults

/** Batched node health probing for node selection. */
object NodeHealthProbe {
    /** Qualities in the order of [nodes]; none when [endpointsReachable] says the network is out. */
    suspend fun probeAll(nodes: List<CloudNode>, endpointsReachable: () -> Boolean): List<NodeProbeQuality> =
        if (endpointsReachable()) probeNodeQualityResults(nodes) else emptyList()
}
