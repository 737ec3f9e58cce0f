/*
 * Keeps an in-memory list of JSON event rows, capped by count and serialized size, and mirrors
 * each new row into a rolling log. initRouter binds the backing file once, reloads the newest
 * saved rows, re-appends rows recorded before it ran, then schedules a flush every 5 seconds and a
 * heartbeat event on one daemon thread. event and observe build rows and pass them to append,
 * which stamps increasing event_id values. flush rewrites the whole file only when rows changed.
 * All shared state is guarded by this object's monitor.
 */
package com.ellerel.app.core

import android.util.AtomicFile
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Connection / recovery journal: persists a timestamped trail of `phase` /
 * `lifecycle` events and VPN state changes to
 * diagnostics/network-events.json, plus a rolling log.
 *
 * Max 300 entries and about 250 KB serialized, so a long runtime cannot grow
 * the journal unbounded. The buffer is seeded back from the file on the
 * first initRouter() call.
 */
object ConnectionJournal {
    const val HEARTBEAT_MS = 10 * 60 * 1000L
    private const val CAP = 300
    /**
     * Saved files that are empty, missing or larger than 262,144 bytes are not reloaded.
     */
    private const val FILE_MAX = 256 * 1024L
    private val rows = ArrayDeque<JSONObject>()
    /**
     * Set by append and cleared only after a successful write, so a failed flush is retried on the
     * next tick.
     */
    private var dirty = false
    private var file: File? = null
    @Volatile
    var rolling: RollingLog? = null
        private set
    /**
     * Last status signature seen by observe; starts empty, so the first status is always recorded.
     */
    private var previous = ""
    private var sequence = 0L
    private val writer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "router-journal").apply { isDaemon = true }
    }

    /** Supplies the details of the periodic heartbeat event. Kept as a
     *  callback to avoid making this low-level logger depend on VPN runtime. */
    @Volatile
    var heartbeat: () -> JSONObject = { JSONObject() }

    fun initRouter(dir: File) {
        synchronized(this) {
            // Later calls return at once, so the file and schedules are bound only once.
            if (file != null) return
            val f = File(dir, "diagnostics/network-events.json")
            // Any read or parse failure yields null, and the journal starts with no reloaded
            // history.
            val old = runCatching {
                val size = f.length()
                if (size in 1..FILE_MAX) JSONArray(
                    AtomicFile(f).openRead().bufferedReader().use { it.readText() },
                ) else null
            }.getOrNull()
            val pending = rows.toList()
            rows.clear()
            old?.let {
                // Reconstruct RAM only.
                for (i in (it.length() - CAP).coerceAtLeast(0) until it.length())
                    it.optJSONObject(i)?.let { row ->
                        rows.addLast(row)
                        // Raises sequence to the highest stored id so new ids continue after the
                        // reloaded ones.
                        sequence = maxOf(sequence, row.optLong("event_id"))
                    }
            }
            // Earlier rows get fresh ids here because append overwrites event_id.
            pending.forEach(::append)
            file = f
            // Those earlier rows were appended while rolling was null, so they are copied into the
            // new log here.
            rolling = RollingLog(File(dir, "diagnostics/rolling")).also { log ->
                pending.forEach { log.append(it.toString()) }
            }
            event("journal_started", "router_process_started", JSONObject())
            writer.scheduleWithFixedDelay({ runCatching {
                flush()
            } }, 5, 5, TimeUnit.SECONDS)
            writer.scheduleWithFixedDelay({
                runCatching {
                    event("journal_heartbeat", "alive", heartbeat(), System.currentTimeMillis())
                }
            }, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    fun event(kind: String, reason: String, details: JSONObject, now: Long = System.currentTimeMillis()) {
        append(
            JSONObject()
                .put("at_ms", now)
                .put("kind", kind)
                .put("reason", reason)
                .put("phase", kind).put("lifecycle", reason)
                .put("details", JSONObject(details.toString())),
        )
    }

    private fun append(row: JSONObject) {
        sequence += 1
        row.put("event_id", sequence)
        rows.addLast(row)
        dirty = true
        rolling?.append(row.toString())
        while (rows.size > CAP) rows.removeFirst()
        // Drops oldest rows while the serialized buffer exceeds 250,000 bytes, but always keeps at
        // least one row.
        while (rows.size > 1 && JSONArray(rows.toList()).toString().toByteArray(Charsets.UTF_8).size > 250_000)
            rows.removeFirst()
    }

    @Synchronized
    fun flush() {
        runCatching { rolling?.flush() }
        val f = file ?: return
        if (!dirty) return
        runCatching {
            f.parentFile?.mkdirs()
            val af = AtomicFile(f)
            val stream = af.startWrite()
            try {
                stream.write(JSONArray(rows.toList()).toString().toByteArray(Charsets.UTF_8))
                af.finishWrite(stream)
            } catch (e: Throwable) { af.failWrite(stream); throw e }
            dirty = false
        }
    }

    @Synchronized
    fun observe(st: SessionStatus, now: Long = System.currentTimeMillis()) {
        // authFailCode and serverHost are not in the signature, so a change in only those fields
        // adds no row.
        val sig = "${st.phase}|${st.lifecycle}|${st.tunnelPingState}|${st.endCode}|${st.errorCode}|${st.authFatalReason}"
        if (sig == previous) return
        previous = sig
        append(
            JSONObject()
                .put("kind", "vpn_state").put("at_ms", now)
                .put("phase", st.phase).put("lifecycle", st.lifecycle)
                .put("tunnel_ping_state", st.tunnelPingState)
                .put("end_code", st.endCode).put("error_code", st.errorCode)
                .put("auth_fail_code", st.authFailCode).put("node", st.serverHost),
        )
    }

    fun rollingNdjson(hours: Int, now: Long = System.currentTimeMillis()): String =
        rolling?.read(now - hours.coerceIn(1, 26) * 3_600_000L).orEmpty()

    @Synchronized
    @Throws(JSONException::class)
    fun json(): String = JSONObject()
        .put("version", "1.1.46").put("limit", CAP).put("persistent", file != null)
        .put("events", JSONArray(rows.toList()))
        .toString()
}
