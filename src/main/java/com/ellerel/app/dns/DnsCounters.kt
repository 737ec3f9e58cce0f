/*
 * Keeps one AtomicLong per mode and outcome pair in a grid indexed by the enum ordinals, so adding
 * an enum constant grows the grid. Reads and reset act cell by cell, so summary and json taken
 * during concurrent record calls are not a single point-in-time view.
 */
package com.ellerel.app.dns

import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

/**
 * 按 (分流模式 × 结果类) 分渠道的 DNS 计数器（纯 JVM）。
 *
 * 失败再细分 timeout / servfail。
 */
object DnsCounters {

    enum class Mode(val key: String) { DIRECT("direct"), CLASSIFY("classify"), FALLBACK("fallback") }
    enum class Outcome(val key: String) { SUCCESS("success"), FAIL("fail"), TIMEOUT("timeout"), SERVFAIL("servfail") }

    private val cells = Array(Mode.values().size) { Array(Outcome.values().size) { AtomicLong() } }

    fun record(mode: Mode, outcome: Outcome) {
        cells[mode.ordinal][outcome.ordinal].incrementAndGet()
    }

    fun get(mode: Mode, outcome: Outcome): Long = cells[mode.ordinal][outcome.ordinal].get()

    fun reset() {
        for (row in cells) for (cell in row) cell.set(0)
    }

    /** e.g. "direct=10/0/0/0 classify=32/1/0/0 fallback=26/0/0/0" */
    fun summary(): String = Mode.values().joinToString(" ") { mode ->
        "${mode.key}=" + Outcome.values().joinToString("/") { get(mode, it).toString() }
    }

    fun json(): JSONObject {
        val root = JSONObject()
        for (mode in Mode.values()) {
            val channel = JSONObject()
            for (outcome in Outcome.values()) channel.put(outcome.key, get(mode, outcome))
            root.put(mode.key, channel)
        }
        return root
    }
}
