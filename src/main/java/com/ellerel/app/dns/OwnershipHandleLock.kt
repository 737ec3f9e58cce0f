package com.ellerel.app.dns

/**
 * DNS ownership 缓存句柄的生命周期临界区。
 *
 * 句柄一经 flush/free 就失效；互斥保证读句柄的工作与句柄的清零 + 释放不会交错。
 */
class OwnershipHandleLock {

    @Volatile
    var handle: Long = 0L
        private set

    private val gate = Any()

    /**
     * 用当前 live 句柄运行 [block]；句柄为 0 返回 null。
     * 持锁：清句柄绝不与本次读交错。
     */
    fun <T> use(block: (Long) -> T?): T? = synchronized(gate) {
        val h = handle
        // The block runs under the lock, so release waits until it returns.
        if (h == 0L) null else block(h)
    }

    /** 在锁内运行 [block]。 */
    fun <T> locked(block: () -> T): T = synchronized(gate) { block() }

    /** 单例创建：已有句柄则返回现有；否则 [alloc] 并写入句柄，非 0 时调用 [onCreated]。 */
    fun create(onCreated: () -> Unit = {}, alloc: () -> Long): Long = synchronized(gate) {
        val existing = handle
        if (existing != 0L) {
            existing
        } else {
            // If alloc returns 0, the handle stays 0 and the next create tries again.
            val created = alloc()
            handle = created
            if (created != 0L) onCreated()
            created
        }
    }

    /**
     * 释放：在锁内 flush → `finally` 内置零句柄并 free，最后（仍在锁内）跑 [after]。
     *
     * 即使 flush 抛出，句柄也会被置零并释放；异常随后上抛给调用方。
     */
    fun release(flush: (Long) -> Unit, free: (Long) -> Unit, after: () -> Unit = {}) {
        synchronized(gate) {
            try {
                val h = handle
                if (h != 0L) {
                    try {
                        flush(h)
                    } finally {
                        // Cleared and freed even when flush throws.
                        handle = 0L
                        free(h)
                    }
                }
            } finally {
                // Runs even when there was no handle or when flush threw.
                after()
            }
        }
    }
}
