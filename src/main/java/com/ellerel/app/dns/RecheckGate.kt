package com.ellerel.app.dns

/**
 * 按 root 限频的再核查节流：同一 root 在 [windowMs] 内只放行一次。
 */
class RecheckGate(
    private val windowMs: Long = WINDOW_MS,
    private val maxKeys: Int = MAX_KEYS,
) {
    /** key → 上次再核查时刻（nowMs）。仅内存。 */
    private val last = HashMap<String, Long>()

    /**
     * 是否允许对 [root] 做一次再核查。[root] 空 → false。
     * 命中节流窗口 → false；允许则记录并返回 true。内存键数超 [maxKeys] 时淘汰最旧的。
     */
    fun allow(root: String, nowMs: Long): Boolean {
        if (root.isEmpty()) return false
        val prev = last[root]
        // The default window is 24 h.
        if (prev != null && nowMs - prev < windowMs) return false
        last[root] = nowMs
        // Each eviction scans the whole map for the smallest timestamp.
        while (last.size > maxKeys) {
            val eldest = last.minByOrNull { it.value } ?: break
            last.remove(eldest.key)
        }
        return true
    }

    companion object {
        /**
         * 86,400,000 ms = 24 h.
         */
        const val WINDOW_MS: Long = 24L * 60L * 60L * 1000L
        const val MAX_KEYS: Int = 4096
    }
}
