/*
 * Checks whether a node can be reached over TCP by timing socket connects. probeTcpMs times one
 * connect and returns null on any exception. probeQuality repeats it and folds the successful RTTs
 * into a NodeProbeQuality.
 */
package com.ellerel.app.core

import java.net.InetSocketAddress
import java.net.Socket

/** 节点 TCP 探活工具。 */
object NodeProbe {
    fun probeTcpMs(host: String, port: Int, timeoutMs: Int = 1800): Long? {
        val h = host.trim()
        if (h.isEmpty() || port <= 0) return null
        val start = System.nanoTime()
        return try {
            // Only the connect handshake is timed, and the socket is closed right after.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(h, port), timeoutMs)
                val ms = (System.nanoTime() - start) / 1_000_000L
                // Connects under one millisecond are reported as 1, so a success never reads as 0.
                if (ms <= 0L) 1L else ms
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 多次 TCP 探活：到达率 + **RTT 中位数**。
     * 默认 6 次。
     */
    fun probeQuality(
        id: String,
        host: String,
        port: Int,
        samples: Int = 6,
        timeoutMs: Int = 1800,
    ): NodeProbeQuality {
        val rtts = ArrayList<Long>(samples)
        // A negative sample count is treated as zero, giving zero attempts.
        repeat(samples.coerceAtLeast(0)) {
            probeTcpMs(host, port, timeoutMs)?.let { rtts.add(it) }
        }
        // With an even count the upper middle value is taken. For example, RTTs 10, 20, 30 and 40
        // give 30.
        val med = if (rtts.isEmpty()) null else rtts.sorted()[rtts.size / 2]
        return NodeProbeQuality(
            nodeId = id,
            attempts = samples.coerceAtLeast(0),
            successCount = rtts.size,
            rttMsMedian = med,
        )
    }
}
