package com.ellerel.app.split

import org.json.JSONArray
import org.json.JSONObject

private const val MAX_TARGETS = 8

/**
 * Parses, sanitizes and merges the server's probe targets ("ip:port"
 * literals) and decides how they are applied for split routing.
 */
object ServerProbeTargets {

    /**
     * [EMPTY] is the empty target array; [REASON_BOOT] and [REASON_REGION]
     * are the fetch reasons allowed in global mode.
     */
    const val EMPTY = "[]"
    const val REASON_BOOT = "boot"
    const val REASON_REGION = "region"

    /** Whether a profile is fetched in global mode: only on boot and region changes. */
    fun fetchInGlobalMode(reason: String): Boolean =
        reason == REASON_BOOT || reason == REASON_REGION

    /** [arrayJson] over a raw response body; null when it is not parseable JSON. */
    fun arrayJson(body: String): String? = try {
        arrayJson(JSONObject(body))
    } catch (_: Exception) {
        null
    }

    /**
     * The top-level probe_targets array of [root] as JSON text; null when the
     * field is absent, JSON null or not an array.
     */
    fun arrayJson(root: JSONObject): String? {
        if (root.has("probe_targets") && !root.isNull("probe_targets")) {
            return root.optJSONArray("probe_targets")?.toString() ?: return null
        }
        return null
    }

    /** Same as [sanitize]. */
    fun normalize(raw: String?): String = sanitize(raw)

    /**
     * Normalizes a probe-target array: at most [MAX_TARGETS] distinct accepted
     * literals, in order. Blank or unparseable input is [EMPTY].
     */
    fun sanitize(raw: String?): String {
        if (raw.isNullOrBlank()) return EMPTY
        val input = try {
            JSONArray(raw)
        } catch (_: Exception) {
            return EMPTY
        }
        val out = ArrayList<String>(MAX_TARGETS)
        val seen = HashSet<String>()
        var index = 0
        while (index < input.length() && out.size < MAX_TARGETS) {
            // Elements that are not accepted literals are dropped.
            acceptLiteral(input.optString(index, ""))?.let { literal ->
                if (seen.add(literal)) out.add(literal)
            }
            index++
        }
        return JSONArray(out).toString()
    }

    /**
     * [previous] updated with the probe targets of [body]; [previous] is
     * returned unchanged when the body is unparseable or carries no targets.
     */
    fun mergeRecord(previous: ProbeTargetRecord?, body: String): ProbeTargetRecord? {
        val root = try {
            JSONObject(body)
        } catch (_: Exception) {
            return previous
        }
        val targets = arrayJson(root)?.let { sanitize(it) } ?: return previous
        val version = when {
            // unchanged:true - top-level version, else the previous one.
            root.optBoolean("unchanged", false) -> root.optInt("version", previous?.version ?: 0)

            // Full profile: profile.version, falling back to the top-level version.
            root.optJSONObject("profile") != null ->
                root.optJSONObject("profile")!!.optInt("version", root.optInt("version", previous?.version ?: 0))

            root.has("version") -> root.optInt("version", previous?.version ?: 0)
            else -> previous?.version ?: 0
        }
        return ProbeTargetRecord(version, targets)
    }

    /** What the pushed pref should hold for [record]. */
    fun pushJson(record: ProbeTargetRecord?): String? = record?.probeTargetsJson

    /**
     * The pushed-pref value after a region change: the stored targets of the
     * next region when they exist, [EMPTY] when the region actually changed,
     * otherwise null.
     */
    fun runtimeAfterRegionChange(currentCountry: String, nextCountry: String, nextStored: String?): String? = when {
        nextStored != null -> nextStored
        SplitCountries.normalize(currentCountry) != SplitCountries.normalize(nextCountry) -> EMPTY
        else -> null
    }

    /** Whether [json] is a non-empty JSON array. */
    fun storedNonEmpty(json: String?): Boolean {
        if (json.isNullOrBlank()) return false
        return try {
            JSONArray(json).length() > 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * [cached] with the sanitized probe targets of [body]; a body without
     * probe_targets leaves the cached targets untouched.
     */
    fun overlay(cached: CachedSplitProfile, body: String): CachedSplitProfile {
        val fields = arrayJson(body) ?: return cached
        val merged = sanitize(fields)
        return if (merged == cached.probeTargetsJson) cached else cached.copy(probeTargetsJson = merged)
    }

    /**
     * Accepts "a.b.c.d:port" or "[v6]:port" for a public address with a port
     * of 1..65535 without leading zeros. IPv4 comes back canonical and a
     * mapped IPv6 address is re-spelled as its IPv4 form. Null drops the element.
     */
    private fun acceptLiteral(raw: String): String? {
        val literal = raw.trim()
        if (literal.isEmpty() || literal.equals("gateway", ignoreCase = true)) return null
        if (literal.startsWith('[')) {
            val end = literal.indexOf("]:")
            if (end <= 1) return null
            val hostPart = literal.substring(1, end)
            val port = portOf(literal.substring(end + 2)) ?: return null
            val v6 = ipv6Bytes(hostPart) ?: return null
            if (isNonPublicV6(v6)) return null
            val mapped = v6.ipv4Mapped()
            if (mapped != null) {
                return if (isNonPublicV4(mapped)) null else "${ipv4Text(mapped)}:$port"
            }
            return "[${hostPart.trim()}]:$port"
        }
        val colon = literal.lastIndexOf(':')
        if (colon <= 0 || literal.indexOf(':') != colon) return null
        val host = literal.substring(0, colon).trim()
        val port = portOf(literal.substring(colon + 1)) ?: return null
        val v4 = ipv4Bytes(host) ?: return null
        if (isNonPublicV4(v4)) return null
        return "${ipv4Text(v4)}:$port"
    }

    private fun portOf(raw: String): Int? {
        val p = raw.trim()
        if (p.isEmpty()) return null
        if (p.length > 1 && p.startsWith('0')) return null
        val n = p.toIntOrNull() ?: return null
        return if (n in 1..65535) n else null
    }

    /** Strict dotted-quad: four 1..3-digit groups, 0..255, no leading zeros. */
    private fun ipv4Bytes(host: String): ByteArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0 until 4) {
            val p = parts[i]
            if (p.isEmpty() || p.length > 3) return null
            if (p.length > 1 && p.startsWith('0')) return null
            val n = p.toIntOrNull() ?: return null
            if (n < 0 || n > 255) return null
            out[i] = n.toByte()
        }
        return out
    }

    private fun ipv4Text(b: ByteArray): String =
        "${b[0].toInt() and 0xff}.${b[1].toInt() and 0xff}.${b[2].toInt() and 0xff}.${b[3].toInt() and 0xff}"

    /**
     * Whether an IPv4 address is not a public probe target: this network,
     * private, loopback, CGNAT, link-local, multicast or reserved.
     */
    internal fun isNonPublicV4(b: ByteArray): Boolean {
        val a = b[0].toInt() and 0xff
        val c = b[1].toInt() and 0xff
        return when {
            a == 0 || a == 10 || a == 127 -> true
            a == 100 && c in 64..127 -> true // 100.64.0.0/10 CGNAT
            a == 169 && c == 254 -> true
            a == 172 && c in 16..31 -> true
            a == 192 && c == 168 -> true
            a >= 224 -> true // multicast (224-239), reserved (240-255), broadcast
            else -> false
        }
    }

    /** Whether [ip] is a dotted-quad in a private, CGNAT or link-local range. */
    fun isLocalGatewayIpv4(ip: String): Boolean = ipv4Bytes(ip)?.let(::isLocalGatewayV4) ?: false

    /**
     * [raw] as a canonical local gateway IPv4 address, or null. A zone id
     * suffix is cut off; IPv6 and non-local addresses are refused.
     */
    fun localGatewayIpv4(raw: String?): String? {
        val literal = raw?.trim()?.substringBefore('%') ?: return null
        if (literal.isEmpty() || literal.equals("gateway", ignoreCase = true)) return null
        if (':' in literal) return null // IPv6 is never accepted here
        val v4 = ipv4Bytes(literal) ?: return null
        if (!isLocalGatewayV4(v4)) return null
        return ipv4Text(v4)
    }

    private fun isLocalGatewayV4(b: ByteArray): Boolean {
        val a = b[0].toInt() and 0xff
        val c = b[1].toInt() and 0xff
        return when {
            a == 10 -> true // 10/8
            a == 172 && c in 16..31 -> true // 172.16/12
            a == 192 && c == 168 -> true // 192.168/16
            a == 100 && c in 64..127 -> true // 100.64/10 CGNAT
            a == 169 && c == 254 -> true // link-local
            else -> false
        }
    }

    /**
     * The 16 bytes of a colon-hex literal (optional :: compression, optional
     * dotted IPv4 tail), or null for anything that is not one. Brackets and
     * port are the caller's job; a zone id is refused.
     */
    private fun ipv6Bytes(host: String): ByteArray? {
        val text = host.trim().lowercase()
        if (text.isEmpty() || '%' in text) return null
        // A dotted IPv4 tail is only taken from after the last colon.
        var tailV4: ByteArray? = null
        val v6part = if (text.contains('.')) {
            val cut = text.lastIndexOf(':')
            if (cut < 0) return null
            tailV4 = ipv4Bytes(text.substring(cut + 1)) ?: return null
            text.substring(0, cut)
        } else {
            text
        }
        if (v6part.indexOf("::") != v6part.lastIndexOf("::")) return null
        val compressed = "::" in v6part
        val segments = if (compressed) v6part.split("::", limit = 2) else listOf(v6part)
        val head = ipv6Groups(segments[0]) ?: return null
        val tail = if (compressed) {
            ipv6Groups(if (segments.size > 1) segments[1] else "") ?: return null
        } else null
        val dualWords = if (tailV4 != null) 2 else 0
        val total = head.size + (tail?.size ?: 0) + dualWords
        if (tail == null) {
            if (total != 8) return null
        } else if (total >= 8) {
            return null
        }
        val out = ByteArray(16)
        val pos = intArrayOf(0)
        for (g in head) ipv6Put(out, pos, g)
        if (tail != null) {
            val zeros = 8 - total
            repeat(zeros) { ipv6Put(out, pos, 0) }
            for (g in tail) ipv6Put(out, pos, g)
        }
        if (tailV4 != null) {
            out[pos[0]++] = tailV4[0]
            out[pos[0]++] = tailV4[1]
            out[pos[0]++] = tailV4[2]
            out[pos[0]++] = tailV4[3]
        }
        return if (pos[0] == 16) out else null
    }

    /** Colon-separated 1..4 hex digits per group; an empty segment is no groups. */
    private fun ipv6Groups(s: String): List<Int>? {
        if (s.isEmpty()) return emptyList()
        val parts = s.split(':')
        val out = ArrayList<Int>(parts.size)
        for (p in parts) {
            if (p.isEmpty() || p.length > 4) return null
            if (!p.all { c -> c in '0'..'9' || c in 'a'..'f' }) return null
            out.add(p.toInt(16))
        }
        return out
    }

    private fun ipv6Put(buf: ByteArray, posBox: IntArray, group: Int) {
        val i = posBox[0]
        buf[i] = (group ushr 8).toByte()
        buf[i + 1] = (group and 0xff).toByte()
        posBox[0] = i + 2
    }

    /** The embedded address's four bytes, for ::ffff:a.b.c.d only. */
    private fun ByteArray.ipv4Mapped(): ByteArray? {
        for (i in 0 until 10) if (this[i].toInt() != 0) return null
        if (this[10] != 0xff.toByte() || this[11] != 0xff.toByte()) return null
        return byteArrayOf(this[12], this[13], this[14], this[15])
    }

    /**
     * Whether an IPv6 address is not a public probe target: unspecified,
     * loopback, link-local, unique-local or multicast. Mapped IPv4 addresses
     * are left to the IPv4 check.
     */
    private fun isNonPublicV6(b: ByteArray): Boolean {
        if (b.ipv4Mapped() != null) return false
        if (b.all { it.toInt() == 0 }) return true // :: unspecified

        // ::1 loopback
        val a0 = b[0].toInt() and 0xff
        val a1 = b[1].toInt() and 0xff
        if (a0 == 0 && a1 == 0 && (0 until 15).all { b[it].toInt() == 0 } && b[15].toInt() == 1) return true

        if (a0 == 0xfe && (a1 and 0xc0) == 0x80) return true // fe80::/10 link-local
        if ((a0 and 0xfe) == 0xfc) return true // fc00::/7 unique-local

        if (a0 == 0xff) return true // ff00::/8 multicast
        return false
    }

    /** How a cached profile is applied: rules only when split applies, targets always normalized. */
    fun plan(splitOn: Boolean, profile: CachedSplitProfile?): ApplyPlan {
        val apply = profile != null && SplitGate.applyRules(splitOn)
        return ApplyPlan(apply, apply, profile?.version ?: 0, normalize(profile?.probeTargetsJson))
    }

    data class ApplyPlan(
        val installRoutes: Boolean,
        val installDns: Boolean,
        val version: Int,
        val probeTargetsJson: String,
    )
}
