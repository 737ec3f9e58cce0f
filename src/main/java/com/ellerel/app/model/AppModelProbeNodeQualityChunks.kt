package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.core.NodeProbeQuality

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.probeNodeQualityChunks(
    probeCandidates: List<CloudNode>,
): List<NodeProbeQuality> {
    // Output order matches probeCandidates. Any probe failure propagates and cancels the other
    // probes still running.
    val out = ArrayList<NodeProbeQuality>()
    // Probes run concurrently in batches of 8; each batch completes before the next starts.
    probeCandidates.chunked(8).forEach { chunk ->
        out.addAll(
            chunk.map { n ->
                async { probeNodeQuality(n) }
            }.awaitAll(),
        )
    }
    return out
}
