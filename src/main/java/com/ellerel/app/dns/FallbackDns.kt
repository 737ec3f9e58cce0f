package com.ellerel.app.dns

import android.util.Log
import com.ellerel.app.core.NativeCore
import com.ellerel.app.split.SplitRuntime
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom

/**
 * On-device local-DNS fallback. The decision logic lives in the native core; this object
 * reports lookups to it, probes the original resolver on request and persists the core's snapshot.
 * The core calls go through swappable seams ([coreIsExcluded], [coreProbeDomain], [native]).
 */
object FallbackDns {
    private const val TAG = "FallbackDns"

    /** Built-in public resolvers, used only when the core gives no answer. */
    private val PUBLIC_DNS = setOf(
        "1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4", "9.9.9.9",
        "", "", "", "", "",
    )

    /** Built-in probe domains per upper-case country code, used only when the core gives no answer. */
    private val PROBE_DOMAINS = mapOf("" to "", "" to "", "" to "")

    /** The core's probe domain for a country code; null = core gave no answer. Swappable for tests. */
    @Volatile
    internal var coreProbeDomain: (String) -> Result<String>? =
        { cc -> NativeCore.fallbackDnsProbeDomain(cc) }

    /**
     * True when [ip] is excluded as a public resolver: the core's flag when it gives one,
     * otherwise membership in [PUBLIC_DNS].
     */
    fun isPublicDns(ip: String): Boolean {
        val ipT = ip.trim()
        // A non-null core flag (1 = excluded, 0 = kept) wins; null falls back to the built-in set.
        return coreIsExcluded(ipT)?.let { it != 0 } ?: (ipT in PUBLIC_DNS)
    }

    /** The core's excluded flag for an ip; null = core gave no answer. Swappable for tests. */
    @Volatile
    internal var coreIsExcluded: (String) -> Int? =
        { ip -> NativeCore.fallbackDnsIsExcluded(ip) }

    /**
     * The client config's fallback_local_dns block as JSON, or null when the block is
     * missing or has no countries.
     */
    fun tableFromClientConfig(body: JSONObject?): String? {
        val block = body?.optJSONObject("fallback_local_dns") ?: return null
        val countries = block.optJSONObject("countries") ?: return null
        if (countries.length() == 0) return null
        return block.toString()
    }

    /**
     * The A addresses found in [reply], or null when it is not a usable answer to [query].
     * The header must be a non-truncated response (QR=1, TC=0) with RCODE=0, both packets must
     * carry exactly one question and the query's question must be of type A. Answers are read
     * until the first one that does not parse; the addresses read so far are kept.
     */
    fun reportableAnswers(query: ByteArray, reply: ByteArray): List<String>? {
        if (query.size < 12 || reply.size < 12) return null
        if (query[0] != reply[0] || query[1] != reply[1]) return null
        val flags = ((reply[2].toInt() and 0xFF) shl 8) or (reply[3].toInt() and 0xFF)
        if ((flags and 0x8000) == 0) return null // QR
        if ((flags and 0x0200) != 0) return null // TC: truncated
        if ((flags and 0x000F) != 0) return null // RCODE
        if (u16(query, 4) != 1) return null // QDCOUNT
        if (u16(reply, 4) != 1) return null // reply must echo exactly one question
        val queryQuestionEnd = skipName(query, 12) ?: return null
        if (queryQuestionEnd + 4 > query.size) return null
        if (u16(query, queryQuestionEnd) != 1) return null // QTYPE must be A
        // Skip the reply's question name plus QTYPE and QCLASS.
        var pos = (skipName(reply, 12) ?: return null) + 4
        val ancount = u16(reply, 6)
        val ips = mutableListOf<String>()
        for (n in 0 until ancount) {
            pos = skipName(reply, pos) ?: return ips.ifEmpty { null }
            if (pos + 10 > reply.size) return ips.ifEmpty { null }
            val rtype = u16(reply, pos)
            val rdlen = u16(reply, pos + 8)
            pos += 10
            if (pos + rdlen > reply.size) return ips.ifEmpty { null }
            if (rtype == 1 && rdlen == 4) ips.add((0 until 4).joinToString(".") { (reply[pos + it].toInt() and 0xFF).toString() })
            pos += rdlen
        }
        return ips.ifEmpty { null }
    }

    private fun isLoopback(ip: String): Boolean =
        ip.startsWith("127.") || ip == "::1" || ip == "0.0.0.0"

    /**
     * Filter over the local resolver IPs: drops blanks, loopback, the tunnel's own DNS and the
     * public resolvers; what remains is the plausible original local resolver.
     */
    fun filterLocal(local: List<String>, tunnelDns: Collection<String>): List<String> =
        local.map { it.trim() }.filter {
            it.isNotEmpty() && !isLoopback(it) && it !in tunnelDns && !isPublicDns(it)
        }.distinct()

    /**
     * One resolver list for the tunnel interface. A non-empty core answer wins; an empty core
     * answer falls back to the locally filtered list; a missing or unparseable core answer
     * means no resolvers (null).
     */
    fun chooseResolvers(coreJson: String?, local: List<String>, tunnelDns: Collection<String>): List<String>? {
        val coreAnswer = resolversFromJson(coreJson) ?: return null
        if (coreAnswer.isNotEmpty()) return coreAnswer
        return filterLocal(local, tunnelDns)
    }

    @Volatile private var file: File? = null

    /** The tunnel's own DNS, as last pushed to the core. */
    @Volatile var tunnelDns: List<String> = emptyList()
        private set

    /** Records the tunnel's own DNS and pushes it to the core as a comma-separated list. */
    fun pushTunnelDns(ips: List<String>) {
        val clean = ips.map { it.trim() }.filter { it.isNotEmpty() }
        tunnelDns = clean
        NativeCore.fallbackDnsSetTunnelDns(clean.joinToString(","))
    }

    /** Resolvers for the tunnel interface from the core's current answer and the local list. */
    fun resolversFor(local: List<String>): List<String>? =
        chooseResolvers(NativeCore.fallbackDnsResolversJson(), local, tunnelDns)

    /**
     * Probe domain for a country code: the core's answer when it gives one (null when that
     * answer is a failure or blank), otherwise the built-in PROBE_DOMAINS entry.
     */
    fun probeDomain(country: String?): String? {
        val cc = country?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        val result = coreProbeDomain(cc) ?: return PROBE_DOMAINS[cc]
        return result.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Minimal single-A-question DNS query packet. */
    fun buildAQuery(name: String, id: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // header: id, flags=0x0100 (RD), QDCOUNT=1
        out.write(id shr 8 and 0xFF)
        out.write(id and 0xFF)
        out.write(0x01); out.write(0x00)
        out.write(0x00); out.write(0x01)
        // ANCOUNT=0, NSCOUNT=0, ARCOUNT=0
        repeat(6) { out.write(0x00) }
        for (label in name.trim(*charArrayOf()).split(*charArrayOf())) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0x00)         // root
        out.write(0x00); out.write(0x01)  // QTYPE=A
        out.write(0x00); out.write(0x01)  // QCLASS=IN
        return out.toByteArray()
    }

    /** A success is reported only when it came from the primary resolver within 0..1000 ms. */
    fun shouldReportTiming(fromPrimary: Boolean, elapsedMs: Long?): Boolean =
        fromPrimary && elapsedMs != null && elapsedMs in 0L..1000L

    /**
     * The (kind, answers) a lookup reports, or null to report nothing. A primary reply is
     * reported only within the timing gate and when its id matches the query: SERVFAIL and
     * REFUSED carry no answers, other replies report their A addresses. Without a primary
     * reply only a primary timeout is reported.
     */
    fun classifyReport(query: ByteArray, reply: ByteArray?, fromPrimary: Boolean, elapsedMs: Long?, primaryTimedOut: Boolean): Pair<Int, String>? {
        if (reply != null && fromPrimary) {
            if (!shouldReportTiming(true, elapsedMs)) return null
            if (reply.size < 12 || query.size < 2 || reply[0] != query[0] || reply[1] != query[1]) return null
            fun byteAt(index: Int) = reply[index].toInt() and 0xFF
            if ((byteAt(2) and 0x02) != 0) return null // TC: truncated
            return when (byteAt(3) and 0x0F) {
                0 -> {
                    val names = reportableAnswers(query, reply) ?: return null
                    FallbackDns.KIND_ANSWER to names.joinToString(",")
                }
                2 -> FallbackDns.KIND_SERVFAIL to ""
                5 -> FallbackDns.KIND_REFUSED to ""
                else -> null
            }
        }
        if (primaryTimedOut) return FallbackDns.KIND_TIMEOUT to ""
        return null
    }

    /** First entry of the core JSON's "primary" array, or null when missing or blank. */
    fun originalResolver(coreJson: String?): String? {
        if (coreJson == null) return null
        return runCatching {
            JSONObject(coreJson).optJSONArray("primary")
                ?.optString(0)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * Reports the lookup outcome to the core. When the core asks for a probe, sends an A query
     * for the country's probe domain to the original resolver through [probe] and reports that
     * outcome too; a failed or missing probe reply counts as a timeout.
     */
    fun afterLookup(
        query: ByteArray, reply: ByteArray?, fromPrimary: Boolean, elapsedMs: Long?,
        primaryTimedOut: Boolean,
        probe: (resolver: String, query: ByteArray, txid: Int, timeoutMs: Int) -> Pair<ByteArray, Long?>?,
        country: String = SplitRuntime.country,
    ) {
        val report = classifyReport(query, reply, fromPrimary, elapsedMs, primaryTimedOut) ?: return
        NativeCore.fallbackDnsReport(report.first, report.second)
        if (!NativeCore.fallbackDnsShouldProbe()) return
        val domain = probeDomain(country) ?: return
        val resolver = originalResolver(NativeCore.fallbackDnsResolversJson()) ?: return
        val txid = ThreadLocalRandom.current().nextInt(1, 65535)
        val pkt = buildAQuery(domain, txid)
        val pr = try { probe(resolver, pkt, txid, 1000) } catch (_: Throwable) { null }
        val probeReport = if (pr == null) FallbackDns.KIND_TIMEOUT to "" // no probe reply
        else {
            classifyReport(pkt, pr.first, true, pr.second, false) ?: return
        }
        NativeCore.fallbackDnsReportProbe(probeReport.first, probeReport.second)
    }

    private fun u16(b: ByteArray, i: Int): Int {
        if (i + 1 >= b.size) return -1
        return ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
    }

    private fun skipName(b: ByteArray, start: Int): Int? {
        var i = start
        while (i < b.size) {
            val len = b[i].toInt() and 0xFF
            if (len == 0) return i + 1
            if ((len and 0xC0) == 0xC0) return if (i + 1 < b.size) i + 2 else null
            i += 1 + len
        }
        return null
    }

    /** Snapshot write throttle: at most one write per interval unless forced. */
    class SnapshotThrottle(private val minIntervalMs: Long = SNAPSHOT_MIN_INTERVAL_MS) {
        private var lastWriteMs: Long = Long.MIN_VALUE
        @Synchronized fun shouldWrite(nowMs: Long, force: Boolean = false): Boolean {
            if (!force && lastWriteMs != Long.MIN_VALUE && nowMs - lastWriteMs < minIntervalMs) return false
            lastWriteMs = nowMs
            return true
        }
    }

    /** Network transition gate: push to core only when (key,dns) changed. */
    class NetworkGate {
        private var last: Pair<String, String>? = null
        @Synchronized fun shouldPush(key: String, dns: List<String>): String? {
            val csv = dns.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(",")
            val pair = key to csv
            if (pair == last) return null
            last = pair
            return csv
        }
        @Synchronized fun reset() { last = null }
    }

    @Volatile var native: Native = CoreNative
    private val gate = NetworkGate()
    private val throttle = SnapshotThrottle()
    @Volatile var currentKey: String = ""
        private set

    /** Active network key: "cell:<COUNTRY>" on cellular with a country,
     *  "wifi:<gateway>" on wifi with a usable gateway, else "". */
    fun networkKey(transport: String, country: String?, gateway: String? = null): String {
        val cc = country?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val hop = gateway?.trim().orEmpty()
        return when {
            transport == "cell" && cc.isNotEmpty() -> "cell:$cc"
            transport == "wifi" && hop.isNotEmpty() && hop != "0.0.0.0" -> "wifi:$hop"
            else -> ""
        }
    }

    fun init(filesDir: File) {
        val dir = File(filesDir, "dns").apply { mkdirs() }
        val f = File(dir, SNAPSHOT_FILE)
        file = f
        if (f.isFile) {
            val rc = runCatching { native.restore(f.readText()) }.getOrDefault(-1)
            if (rc != 0) Log.w(TAG, "restore rc=$rc")
        }
    }

    fun onCountry(cc: String) {
        if (cc.isNotBlank()) native.setCountry(cc.trim().uppercase(Locale.ROOT))
    }

    fun onActivePath(transport: String, dns: List<String>, country: String?, gateway: String? = null) {
        val key = networkKey(transport, country, gateway)
        currentKey = key
        val csv = gate.shouldPush(key, dns) ?: return
        native.setNetwork(key, csv)
        maybeSnapshot()
    }

    fun onClientConfig(body: JSONObject?) {
        val json = tableFromClientConfig(body) ?: return
        val rc = native.applyTable(json)
        if (rc < 0) {
            Log.w(TAG, "apply_table invalid rc=$rc")
            return  // parser rejected: keep the current table
        }
        if (rc == 1) maybeSnapshot(force = true)  // activation: persist at once
    }

    /** Writes the core snapshot to files/dns/fallback_dns.json at most once per throttle interval,
     *  and immediately when [force]d. Writes a temp file, then renames it. */
    fun maybeSnapshot(force: Boolean = false, nowMs: Long = System.currentTimeMillis()) {
        val f = file ?: return
        if (!throttle.shouldWrite(nowMs, force)) return
        val json = native.snapshot() ?: return
        runCatching {
            val tmp = File(f.parentFile, "$SNAPSHOT_FILE.tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(f)) { f.writeText(json); tmp.delete() }
        }.onFailure { Log.w(TAG, "snapshot write: ${it.message}") }
    }

    /** Indirection for the core's write surface (default [CoreNative]); tests can swap in a spy. */
    interface Native {
        fun setNetwork(key: String, dnsCsv: String): Int
        fun setCountry(cc: String): Int
        fun applyTable(json: String): Int
        fun snapshot(): String?
        fun restore(json: String): Int
    }

    /** Production seam: forwards every call to [NativeCore] unchanged. */
    object CoreNative : Native {
        override fun setNetwork(key: String, dnsCsv: String) = NativeCore.fallbackDnsSetNetwork(key, dnsCsv)
        override fun setCountry(cc: String) = NativeCore.fallbackDnsSetCountry(cc)
        override fun applyTable(json: String) = NativeCore.fallbackDnsApplyTable(json)
        override fun snapshot() = NativeCore.fallbackDnsSnapshot()
        override fun restore(json: String) = NativeCore.fallbackDnsRestore(json)
    }

    const val SNAPSHOT_FILE = "fallback_dns.json"
    const val SNAPSHOT_MIN_INTERVAL_MS = 60_000L

    /** Report kinds passed to the core. */
    const val KIND_ANSWER = 0
    const val KIND_TIMEOUT = 1
    const val KIND_SERVFAIL = 2
    const val KIND_REFUSED = 3
    const val REPORT_TIMEOUT_MS = 1000
    const val REPORT_GIVE_UP_MS = 2000

    /** Resolver list from the core JSON (a bare array or an object's "resolvers" array); null when blank or unparseable. */
    fun resolversFromJson(json: String?): List<String>? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val trimmed = json.trim()
            val arr = if (trimmed.startsWith("[")) JSONArray(trimmed)
            else org.json.JSONObject(trimmed).optJSONArray("resolvers") ?: JSONArray()
            (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
        }.getOrNull()
    }
}
