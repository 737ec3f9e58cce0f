/*
 * Works out which node the UI should show as current from a core session snapshot, and decides
 * when the watchdog should wait. Nothing is saved to disk. The two-argument currentNode starts
 * from the one-argument result and checks it against a list of (id, host) pairs.
 */
package com.ellerel.app.core

/**
 * 从 core 快照推导节点与健康 UI 状态（不落盘）。
 */
object CoreNodeState {

    fun currentNode(st: SessionStatus): String? {
        // A blank nodeCurrent falls back to the trimmed switch target. If both are blank, the
        // result is null.
        val cur = st.nodeCurrent.trim().ifEmpty { st.nodeSwitched?.to?.trim().orEmpty() }
        return cur.ifEmpty { null }
    }

    fun currentNode(st: SessionStatus, nodes: List<Pair<String, String>>): String? {
        val cur = currentNode(st)
        // An empty list cannot rule the id out, so it is kept. Otherwise the id must appear among
        // the list's ids.
        if (cur != null && (nodes.isEmpty() || nodes.any { it.first == cur })) {
            return cur
        }
        val host = st.nodeCurrentHost.trim()
        if (host.isNotEmpty()) {
            // Hosts are trimmed and compared without case. If no host matches, the unchecked id is
            // returned, which may be null.
            return nodes.firstOrNull { it.second.trim().equals(host, ignoreCase = true) }?.first
                ?: cur
        }
        return cur
    }

    /** 节点切换或恢复中、且会话未激活时暂缓看门狗。 */
    fun holdWatchdog(st: SessionStatus): Boolean =
        (st.nodeSwitching || st.nodeRecovering) && !st.isActive
}
