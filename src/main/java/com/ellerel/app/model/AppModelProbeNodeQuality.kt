/*
 * Probes one cloud node's quality by id, host and port.
 */
package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.core.NodeProbe
import com.ellerel.app.core.NodeProbeQuality
import com.ellerel.app.data.DefaultServers

internal suspend fun probeNodeQuality(n: CloudNode): NodeProbeQuality =
    NodeProbe.probeQuality(
        id = n.id,
        host = n.host.orEmpty(),
        port = n.port ?: DefaultServers.DEFAULT_PORT,
    )
