package com.ellerel.app.mifi

import android.os.SystemClock
import com.ellerel.app.ElleRelApp
import com.ellerel.app.share.RootShell
import org.json.JSONObject

/** Live router-modem cellular reception and SIM readiness, read through the root shell.
 *
 *  The sample is best-effort: missing fields stay null and callers treat null as inconclusive.
 *  A removal after SIM_READY has once been observed is surfaced as an explicit stable loss hint. */
object RouterCellularSignal {
    data class Sample(val technology: String, val dbm: Int, val level: Int?, val rsrq: Int?, val sinr: Int?)

    /** Subscription-readiness vocabulary published in the status JSON. */
    object SimState {
        const val READY = "ready"
        const val ABSENT = "absent"
        const val NOT_READY = "not_ready"
        /** The SIM has been seen ready before and is now reported absent. */
        const val LOST = "lost"
    }

    /** Stable modem-readiness memory. The default stores it in private SharedPreferences. */
    interface SeenReady { fun get(): Boolean; fun set() }

    private object PrefsSeenReady : SeenReady {
        /**
         * Without an app instance, get() returns false and set() does nothing.
         */
        private fun prefs() = ElleRelApp.instance?.getSharedPreferences("router_sim", android.content.Context.MODE_PRIVATE)
        override fun get() = prefs()?.getBoolean("seen_ready", false) == true
        override fun set() { prefs()?.edit()?.putBoolean("seen_ready", true)?.apply() }
    }

    @Volatile var seenReadyStore: SeenReady = PrefsSeenReady

    const val RSRP_GOOD = -90
    const val RSRP_FAIR = -105
    const val RSRQ_GOOD = -10
    const val RSRQ_FAIR = -15
    const val SINR_GOOD = 13
    const val SINR_FAIR = 0

    /**
     * Starting 10 s in the past makes the first json() call sample at once, since elapsedRealtime
     * is never negative.
     */
    private var sampledAt = -10_000L
    private var sample: Sample? = null
    private var simRaw: String? = null
    private var observedAt: Long? = null

    /** Last sample plus the SIM readiness hint, resampled at most every 10 s.
     *  Unknown stays unknown; it is never coerced to zero. */
    @Synchronized
    fun json(): JSONObject {
        val now = SystemClock.elapsedRealtime()
        if (now - sampledAt >= 10_000L) {
            sampledAt = now
            // A failed or timed-out command, or a parse that throws, leaves the sample null rather
            // than keeping the previous one.
            sample = RootShell.exec("dumpsys telephony.registry | grep 'mSignalStrength='", 3_000).takeIf { it.ok }?.let {
                runCatching { parse(it.output) }.getOrNull()
            }
            // Wall-clock time of this sample, or null when there is no sample.
            observedAt = sample?.let { System.currentTimeMillis() }
            simRaw = RootShell.exec("getprop gsm.sim.state", 2_000).takeIf { it.ok }?.output?.trim()
        }
        // The age counts from the last resample, so it stays between 0 and about 10 000 ms; it is
        // null without a sample.
        return build(sample, simState(simRaw), observedAt, sample?.let { (now - sampledAt).coerceAtLeast(0) })
    }

    /**
     * "available" needs both a parsed sample and a READY SIM; either one alone is reported as
     * unavailable.
     */
    internal fun build(
        sample: Sample?, sim: String, observedAtMs: Long?, ageMs: Long?
    ) = JSONObject()
        .put("available", sample != null && sim == SimState.READY)
        .put("sim_state", sim)
        .put("sim_hint", when (sim) {
            SimState.ABSENT -> "no_sim"
            SimState.LOST -> "sim_not_detected"
            SimState.NOT_READY -> "sim_not_ready"
            else -> JSONObject.NULL
        })
        .put("technology", sample?.technology ?: JSONObject.NULL)
        .put("dbm", sample?.dbm ?: JSONObject.NULL)
        .put("level", sample?.level ?: JSONObject.NULL)
        .put("rsrq_db", sample?.rsrq ?: JSONObject.NULL)
        .put("sinr_db", sample?.sinr ?: JSONObject.NULL)
        .put("rsrp_rating", rate(sample?.dbm, RSRP_GOOD, RSRP_FAIR) ?: JSONObject.NULL)
        .put("rsrq_rating", rate(sample?.rsrq, RSRQ_GOOD, RSRQ_FAIR) ?: JSONObject.NULL)
        .put("sinr_rating", rate(sample?.sinr, SINR_GOOD, SINR_FAIR) ?: JSONObject.NULL)
        .put("thresholds", thresholds())
        .put("observed_at_ms", observedAtMs ?: JSONObject.NULL)
        .put("age_ms", ageMs ?: JSONObject.NULL)

    /**
     * Both bounds are inclusive. For RSRP, -90 is good, -100 is fair and -106 is weak.
     */
    fun rate(value: Int?, good: Int, fair: Int): String? = when { value == null -> null; value >= good -> "good"; value >= fair -> "fair"; else -> "weak" }

    fun thresholds() = JSONObject()
        .put("rsrp_dbm", JSONObject().put("good", RSRP_GOOD).put("fair", RSRP_FAIR))
        .put("rsrq_db", JSONObject().put("good", RSRQ_GOOD).put("fair", RSRQ_FAIR))
        .put("sinr_db", JSONObject().put("good", SINR_GOOD).put("fair", SINR_FAIR))

    /**
     * \b keeps a name from matching the tail of a longer key. Int.MAX_VALUE is Android's
     * "unavailable" marker, so it becomes null.
     */
    private fun parseNumber(section: String, name: String): Int? = Regex("""\b${Regex.escape(name)}\s*=\s*(-?\d+)""")
        .find(section)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it != Int.MAX_VALUE }

    /** Reads the first usable signal family from the mSignalStrength dump lines, trying the primary family first. */
    internal fun parse(text: String): Sample? {
        for (line in text.lineSequence().filter { it.contains("mSignalStrength=") }) {
            val primary = Regex("""primary=CellSignalStrength(\w+)""").find(line)?.groupValues?.get(1)
            // The primary family goes first and the rest keep this fallback order, without
            // duplicates.
            val order = listOf("Nr", "Lte", "Wcdma", "Gsm", "Tdscdma", "Cdma").let { families ->
                if (primary == null) families else listOf(primary) + families.filterNot { it == primary }
            }
            for (family in order) {
                // A section ends at the next ",m<Upper>" field, at ",primary=" or at the end of
                // the line. A family whose dBm is missing or outside -160..-1 is skipped and the
                // next family is tried.
                Regex("""m$family=CellSignalStrength$family:?\{?(.*?)(?=,m[A-Z]|,primary=|$)""")
                    .find(line)?.groupValues?.get(1)?.let { section ->
                        val dbm = when (family) {
                            "Nr" -> parseNumber(section, "ssRsrp") ?: parseNumber(section, "csiRsrp")
                            "Lte" -> parseNumber(section, "rsrp")
                            "Wcdma" -> parseNumber(section, "rscp") ?: parseNumber(section, "ss")
                            "Cdma" -> parseNumber(section, "cdmaDbm")
                            else -> parseNumber(section, "rssi")
                        }?.takeIf { it in -160..-1 } ?: return@let
                        // A level outside 0..4 becomes null; it does not reject the family.
                        val level = (parseNumber(section, "level") ?: parseNumber(section, "mLevel"))?.takeIf { it in 0..4 }
                        val rsrq = when (family) { "Nr" -> parseNumber(section, "ssRsrq"); "Lte" -> parseNumber(section, "rsrq"); else -> null }
                        // LTE rssnr is in tenths of a dB: 135 / 10 = 13, which rates good.
                        val sinr = when (family) { "Nr" -> parseNumber(section, "ssSinr"); "Lte" -> parseNumber(section, "rssnr")?.let { it / 10 }; else -> null }
                        val tech = when (family) { "Nr" -> "5G NR"; "Lte" -> "4G LTE"; else -> family }
                        return Sample(tech, dbm, level, rsrq, sinr)
                    }
            }
        }
        // Null when no line has a family with a usable dBm.
        return null
    }

    /** Convert raw subscription readiness into a stable diagnosis. ABSENT is ambiguous
     *  until READY has been seen once; after that it is reported as a SIM loss. */
    internal fun simState(raw: String?, store: SeenReady = seenReadyStore): String {
        // The property may list one state per slot, e.g. "ABSENT,READY"; blank entries are
        // dropped.
        val states = (raw ?: "").split(',').mapNotNull { it.trim().uppercase().takeIf(String::isNotEmpty) }
        // Any ready slot wins. A failing store write is ignored so that readiness is still
        // reported.
        if (states.any { it == "READY" || it == "LOADED" }) { runCatching { store.set() }; return SimState.READY }
        // An unreadable or empty property is treated as not ready, never as absent.
        if (states.isEmpty()) return SimState.NOT_READY
        // Mixed states such as "ABSENT,PIN_REQUIRED" count as not ready; only all-ABSENT falls
        // through.
        if (states.any { it != "ABSENT" }) return SimState.NOT_READY
        // If the store read fails, READY is taken as never seen, so the result is ABSENT rather
        // than LOST.
        return if (runCatching { store.get() }.getOrDefault(false)) SimState.LOST else SimState.ABSENT
    }
}
