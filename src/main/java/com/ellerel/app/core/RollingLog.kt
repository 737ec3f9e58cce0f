package com.ellerel.app.core

import java.io.File

/**
 * Hour-partitioned rolling store of device events (`events-<hourEpoch>.ndjson`).
 * Appended lines are microbatched into the current-hour file. Pruning deletes
 * whole expired files by name (cheap), then enforces a hard byte cap.
 */
class RollingLog(
    private val dir: File,
    private val retainMs: Long = 26L * 3600_000L,   // 26 hours
    private val maxBytes: Long = 8L * 1024 * 1024,  // bytes (total cap)
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val PREFIX = "events-"
        /**
         * Files are keyed by whole hours since epoch, e.g. 7_250_000 ms gives "events-2.ndjson".
         */
        fun name(ms: Long): String = "$PREFIX${ms / 3_600_000L}.ndjson"
        /**
         * Names that do not parse map to hour 0, so prune deletes them as expired.
         */
        fun hourOf(f: File): Long =
            f.name.removePrefix(PREFIX).removeSuffix(".ndjson").toLongOrNull()
                ?.times(3_600_000L) ?: 0L
    }

    /** In-memory microbatch of events awaiting the next flush. */
    private val pending = ArrayList<String>()

    @Synchronized
    fun append(line: String) {
        // Newlines become spaces so each event stays one NDJSON line; beyond 5,000 pending lines
        // new events are dropped until a flush.
        if (pending.size < 5_000) pending.add(line.replace('\n', ' '))
    }

    /** Flush microbatch to the current-hour file, then prune old hours. */
    @Synchronized
    fun flush() {
        if (pending.isNotEmpty()) {
            // If the write fails, clear is skipped and the batch is retried on the next flush;
            // prune still runs.
            runCatching {
                dir.mkdirs()
                File(dir, name(now())).appendText(pending.joinToString("\n", postfix = "\n"))
                pending.clear()
            }
        }
        prune()
    }

    /** All stored lines since [sinceMs] (best-effort, oldest file first), capped at [maxOut] chars. */
    @Synchronized
    fun read(sinceMs: Long, maxOut: Int = 2 * 1024 * 1024): String {
        flush()
        val sb = StringBuilder()
        // A file's name holds its start hour, so the file covering sinceMs may start up to an hour
        // earlier.
        for (f in files().filter { hourOf(it) >= sinceMs - 3_600_000L }) {
            val txt = runCatching { f.readText() }.getOrDefault("")
            // Truncation keeps the oldest data and drops everything after the cap.
            if (sb.length + txt.length > maxOut) { sb.append(txt.take(maxOut - sb.length)); break }
            sb.append(txt)
        }
        return sb.toString()
    }

    fun files(): List<File> =
        (dir.listFiles { f -> f.name.startsWith(PREFIX) && f.name.endsWith(".ndjson") }
            ?.toList() ?: emptyList()).sortedBy { it.name }

    private fun prune() {
        val cutoff = now() - retainMs
        val all = files().toMutableList()
        // A file expires only once its whole hour ends before the cutoff.
        all.filter { hourOf(it) + 3_600_000L < cutoff }.forEach { it.delete(); all.remove(it) }
        // Enforce the hard byte cap by dropping the oldest hour files.
        var total = all.sumOf { it.length() }
        // The newest file is always kept, even if it alone exceeds maxBytes.
        while (total > maxBytes && all.size > 1) {
            val old = all.removeAt(0); total -= old.length(); old.delete()
        }
    }
}
