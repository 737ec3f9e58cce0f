/*
 * Runs the batched probes in a fresh scope, returning results in candidate order once all finish.
 */
package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.core.NodeProbeQuality

import kotlinx.coroutines.coroutineScope

internal suspend fun probeNodeQualityResults(probeCandidates: List<CloudNode>): List<NodeProbeQuality> =
    coroutineScope {
        probeNodeQualityChunks(probeCandidates)
    }
