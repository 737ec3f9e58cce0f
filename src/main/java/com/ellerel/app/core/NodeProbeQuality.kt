/*
 * Holds the combined TCP probe results for one node, and derives arrival rate, loss rate and a
 * reachable verdict from them.
 */
package com.ellerel.app.core

/** 节点 TCP 多次探活聚合：到达率 + RTT 中位数。 */
data class NodeProbeQuality(
    val nodeId: String,
    val attempts: Int,
    val successCount: Int,
    val rttMsMedian: Long?,
) {
    val arrivalRate: Double
        get() = if (attempts <= 0) 0.0 else successCount.toDouble() / attempts

    val lossRate: Double
        get() = (1.0 - arrivalRate).coerceAtLeast(0.0)

    /**
     * 可达判定：到达率 ≥ 70% 且测到正的 RTT。
     */
    fun isReachable(): Boolean {
        // The epsilon stops rounding error from failing an exact 0.7. With six samples, 5
        // successes pass and 4 (0.667) fail.
        if (arrivalRate + 1e-9 < 0.7) return false
        val rtt = rttMsMedian ?: return false
        return rtt > 0
    }
}
