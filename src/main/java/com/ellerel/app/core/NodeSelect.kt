/*
 * Picks a cloud node from probe qualities and decides whether a live session should move to
 * another one. pickBest keeps online nodes that have a host, prefers reachable non-TLS nodes over
 * reachable TLS ones, and then ranks them by loss rate and median RTT. score merges loss and RTT
 * into one value. skipReason runs the TLS, RTT and score-margin checks in turn, and shouldSwitch
 * is true only when none of them objects.
 */
package com.ellerel.app.core

import com.ellerel.app.cloud.CloudNode

/**
 * 客户端测速选节点：综合丢包率 + RTT 中位数。
 */
object NodeSelect {
    const val SAMPLES = 6

    const val SAMPLE_TIMEOUT_MS = 1800
    const val NODE_CONCURRENCY = 8

    const val MIN_ARRIVAL = 0.7

    /** 候选 RTT 不低于此值时，需明显优于当前 RTT 才切换 */
    const val SESSION_RTT_BAD_MS = 300L

    /** 只有新节点综合得分明显优于当前才切换 */
    const val SWITCH_MARGIN = 0.15

    /** 同一会话内两次切换的最短间隔 */
    const val SWITCH_COOLDOWN_MS = 100_000L

    fun pickBest(nodes: List<CloudNode>, qualities: Map<String, NodeProbeQuality>): CloudNode? {
        val pool = nodes.filter { it.online != false && !it.host.isNullOrBlank() }
        // When no node passes the filter, the first raw node is returned even if it is offline;
        // the result is null only for an empty list.
        if (pool.isEmpty()) return nodes.firstOrNull()
        val udpPool = pool.filter { !it.isTlsTransport }
        val tlsPool = pool.filter { it.isTlsTransport }
        val candidates = when {
            udpPool.any { qualities[it.id]?.isReachable() == true } ->
                udpPool.filter { qualities[it.id]?.isReachable() == true }
            tlsPool.any { qualities[it.id]?.isReachable() == true } ->
                tlsPool.filter { qualities[it.id]?.isReachable() == true }
            // 没有可达节点时不比较质量，直接取第一个（优先非 TLS）
            else -> return udpPool.firstOrNull() ?: pool.firstOrNull()
        }
        // Every candidate has a reachable, non-null quality, and the !! lookups rely on that. Loss
        // rates more than 0.02 apart decide the order. Closer rates fall back to median RTT, with
        // a missing RTT counted as largest, and then to id; for example, loss 0.05 against 0.06 is
        // settled by RTT.
        return candidates.minWith { a, b ->
            val qa = qualities[a.id]!!
            val qb = qualities[b.id]!!
            val lossCompare = qa.lossRate.compareTo(qb.lossRate)
            if (kotlin.math.abs(qa.lossRate - qb.lossRate) > 0.02) {
                lossCompare
            } else {
                val ra = qa.rttMsMedian ?: Long.MAX_VALUE
                val rb = qb.rttMsMedian ?: Long.MAX_VALUE
                val rttCompare = ra.compareTo(rb)
                if (rttCompare != 0) rttCompare else a.id.compareTo(b.id)
            }
        }
    }

    /** 综合评分：越大越好（丢包权重高，RTT 次之） */
    fun score(q: NodeProbeQuality): Double {
        val rtt = q.rttMsMedian ?: return 0.0
        if (!q.isReachable() || rtt <= 0) return 0.0
        // For example, loss 0.1 and RTT 100 ms give 0.670*0.65 + 0.5*0.35 ≈ 0.61.
        val lossScore = kotlin.math.exp(-q.lossRate * 4.0)
        val rttScore = 1.0 / (1.0 + rtt / 100.0)
        return lossScore * 0.65 + rttScore * 0.35
    }

    /** 候选节点评分是否明显优于当前节点 */
    fun isClearlyBetter(candidateQ: NodeProbeQuality, currentQ: NodeProbeQuality?): Boolean {
        val candidateScore = score(candidateQ)
        val currentScore = currentQ?.let { score(it) } ?: 0.0
        // If the current node has no usable score, any positive candidate wins; otherwise the
        // candidate needs 15% more, so a current 0.5 requires 0.575.
        if (currentScore <= 0.0) return candidateScore > 0.0
        return candidateScore >= currentScore * (1.0 + SWITCH_MARGIN)
    }

    /** 候选 RTT 是否明显优于当前 RTT（至少低 15% 或低 30ms 以上） */
    fun isClearlyBetterRtt(candidateMs: Long, currentMs: Long?): Boolean {
        if (currentMs == null) return candidateMs < SESSION_RTT_BAD_MS
        // The ratio rule is looser below 200 ms and the 30 ms gap is looser above it; for example,
        // a current 400 accepts 369.
        return candidateMs <= currentMs * 0.85 || candidateMs + 30 < currentMs
    }

    /** 会话中切节点：返回不切换的原因，null 表示可以切换 */
    fun skipReason(
        current: CloudNode,
        currentQ: NodeProbeQuality?,
        candidate: CloudNode,
        candidateQ: NodeProbeQuality?,
        rttTrigger: Boolean = false,
    ): String? {
        if (candidateQ == null || !candidateQ.isReachable()) return "candidate_unreachable"
        // A non-TLS session is kept off TLS while its current node is reachable with loss under
        // 0.15.
        if (!current.isTlsTransport && candidate.isTlsTransport) {
            if (currentQ != null && currentQ.isReachable() && currentQ.lossRate < 0.15) {
                return "prefer_udp_over_tls"
            }
        }
        if (rttTrigger) {
            val rtt = candidateQ.rttMsMedian ?: return "candidate_no_rtt"
            // Candidates under SESSION_RTT_BAD_MS pass this check; slower ones must clearly beat
            // the current RTT.
            if (rtt >= SESSION_RTT_BAD_MS && !isClearlyBetterRtt(rtt, currentQ?.rttMsMedian)) {
                return "rtt_not_better"
            }
        }
        return when {
            !isClearlyBetter(candidateQ, currentQ) -> "score_margin"
            else -> null
        }
    }

    fun shouldSwitch(
        current: CloudNode,
        currentQ: NodeProbeQuality?,
        candidate: CloudNode,
        candidateQ: NodeProbeQuality?,
        rttTrigger: Boolean = false,
    ): Boolean = skipReason(current, currentQ, candidate, candidateQ, rttTrigger) == null
}
