package com.ellerel.app.decoy

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure decision core for Content Decoy / Camouflage. No Android types: callers
 * snapshot the environment into plain facts/structs.
 *
 * The caller:
 *   1. takes a NetFact snapshot for every candidate network
 *   2. selectUnderlying(...) picks the app's real underlying (prefer validated,
 *      then Wi-Fi > Ethernet > cellular)
 *   3. selectDns(...) yields DnsPlan (Omit when its Private DNS is strict)
 *   4. envPauses(...) / plan(...) produce the platform JSON to push
 */
object DecoyPolicy {

    /** Snapshot of a single network candidate. */
    data class NetFact(
        val vpn: Boolean,
        val internet: Boolean,
        val validated: Boolean,
        val notMetered: Boolean,
        val temporarilyNotMetered: Boolean,
        val dns: List<String>,
        val strictPrivateDnsActive: Boolean,
        val handle: Long = 0L,
        val transport: String = "",
    )

    sealed class DnsPlan {
        data object Omit : DnsPlan()
        data class Servers(val servers: List<String>) : DnsPlan()
    }

    /** Wi-Fi > Ethernet > Cellular > rest. */
    fun transportRank(transport: String): Int = when (transport) {
        "wifi" -> 0
        "eth" -> 1
        "cell" -> 2
        else -> 3
    }

    fun selectUnderlying(active: NetFact?, all: List<NetFact>): NetFact? {
        active ?: return null
        if (active.vpn) {
            // When the VPN is active, only non-VPN networks with internet qualify, and the VPN's
            // own handle is excluded. sortedWith is stable, so ties keep list order. No candidate
            // gives null.
            return all
                .filter { !it.vpn && it.internet && it.handle != active.handle }
                .sortedWith(
                    compareBy<NetFact> { if (it.validated) 0 else 1 }
                        .thenBy { transportRank(it.transport) },
                )
                .firstOrNull()
        }
        return if (active.internet) active else null
    }

    fun selectDns(
        strictPrivateDnsActive: Boolean,
        linkServers: List<String>,
    ): DnsPlan {
        // Strict Private DNS wins over literal dns_servers.
        if (strictPrivateDnsActive) return DnsPlan.Omit
        val valid = mutableListOf<String>()
        for (s in linkServers) {
            val host = normalizeDnsHost(s) ?: continue
            // Duplicates are checked after normalizing, so "[2001:db8::1]" and "2001:db8::1"
            // collapse to one entry, and first-seen order is kept.
            if (host !in valid) valid.add(host)
        }
        // If every entry is invalid this is an empty Servers list, which still writes
        // "dns_servers":[] rather than omitting the key.
        return DnsPlan.Servers(valid)
    }

    /** (metered, DNS plan) of the selected underlying network; metered with no servers when none. */
    fun underlying(active: NetFact?, all: List<NetFact>): Pair<Boolean, DnsPlan> {
        val u = selectUnderlying(active, all)
            ?: return Pair(true, DnsPlan.Servers(emptyList()))
        return Pair(
            !(u.notMetered || u.temporarilyNotMetered),
            selectDns(u.strictPrivateDnsActive, u.dns),
        )
    }

    /** Normalized IP-literal DNS host, or null when invalid. */
    fun normalizeDnsHost(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        var host = trimmed
        if (host.startsWith('[') && host.endsWith(']') && host.length >= 2) {
            host = host.substring(1, host.length - 1)
        }
        // The zone suffix is cut after the brackets come off, so "[fe80::1%wlan0]" becomes
        // "fe80::1" and is then dropped as link-local.
        val zone = host.indexOf('%')
        if (zone >= 0) host = host.substring(0, zone)
        if (host.isEmpty()) return null
        if (host.any { it.isWhitespace() }) return null
        // Classification is by character set only: four dot-separated groups of one to three
        // digits count as IPv4, and hex digits with at least one colon count as IPv6.
        val ipv4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(host)
        val all = host.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' }
        val ipv6 = host.contains(':') && all
        if (!ipv4 && !ipv6) return null
        // Strip fe80::/10 link-local IPv6.
        if (ipv6 && isIpv6LinkLocal(host)) return null
        return host
    }

    fun isIpv6LinkLocal(host: String): Boolean {
        // fe80::/10 — first hextet 0xfe80..0xfebf.
        val hex = host.substringBefore(':').toIntOrNull(16) ?: return false
        // Example: "febf::1" gives 0xfebf and is stripped, but "fec0::1" gives 0xfec0 and is kept.
        return hex in 0xfe80..0xfebf
    }

    data class Env(
        val metered: Boolean,
        val dataSaver: Boolean,
        val batterySaver: Boolean,
        val screenOff: Boolean,
        val deviceIdle: Boolean,
    )

    /** Pure: any env condition pauses while the user setting stays on. */
    fun envPauses(env: Env): Boolean =
        env.metered || env.dataSaver || env.batterySaver || env.screenOff || env.deviceIdle

    data class PushPlan(
        val platformEnabled: Boolean,
        val pause: Boolean,
        val platformJson: String,
        val conditionsJson: String,
    )

    fun plan(userEnabled: Boolean, env: Env, dns: DnsPlan): PushPlan {
        val pause = envPauses(env)
        /**
         * The platform is enabled only when the user setting is on and nothing pauses. pause is
         * reported on its own, so the user setting is never changed here.
         */
        val effective = userEnabled && !pause
        return PushPlan(
            platformEnabled = effective,
            pause = pause,
            platformJson = platformJson(effective, dns),
            conditionsJson = conditionsJson(env),
        )
    }

    /** Platform JSON: {"enabled":bool} + dns_servers when the plan lists servers. */
    fun platformJson(enabled: Boolean, dns: DnsPlan): String {
        val obj = JSONObject().put("enabled", enabled)
        // Omit leaves dns_servers out entirely; Servers writes the array even when it is empty.
        if (dns is DnsPlan.Servers) {
            val arr = JSONArray()
            for (s in dns.servers) arr.put(s)
            obj.put("dns_servers", arr)
        }
        return obj.toString()
    }

    /** Native pause reasons as JSON. */
    fun conditionsJson(env: Env): String =
        JSONObject()
            .put("metered", env.metered)
            .put("low_data_mode", env.dataSaver)
            .put("low_power_mode", env.batterySaver)
            .put("sleeping_or_locked", env.screenOff || env.deviceIdle)
            .toString()

    /**
     * Extract the `decoy` object from a full result ({"profile": {...}}) or a
     * bare profile object. Returns null on absent / malformed input.
     */
    fun extractDecoyJson(text: String): String? {
        var root: JSONObject
        try {
            root = JSONObject(text)
        } catch (_: Exception) {
            return null
        }
        // Accept a wrapped result ({"profile": {...}}) or a bare
        // profile object ({"decoy": ...}); only those shapes carry a decoy key.
        if (root.has("profile")) root = root.optJSONObject("profile") ?: return null
        if (!root.has("decoy") || root.isNull("decoy")) return null
        // A decoy that is not an object, such as a string or an array, gives null.
        val decoy = root.optJSONObject("decoy") ?: return null
        return decoy.toString()
    }

    /**
     * Wrap a decoy object into a minimal profile JSON object:
     * {"ok":true,"unchanged":false,"profile":{"decoy":<obj>}}. The decoy key is
     * left out when the input is missing, blank or malformed.
     */
    fun coreProfileJson(decoyJson: String?): String {
        val profile = JSONObject()
        if (!decoyJson.isNullOrBlank()) {
            try {
                // A JSON array or any non-object text throws here and is dropped.
                profile.put("decoy", JSONObject(decoyJson))
            } catch (_: Exception) {
                // Malformed decoy object: leave the decoy key out.
            }
        }
        return JSONObject()
            .put("ok", true)
            .put("unchanged", false)
            .put("profile", profile)
            .toString()
    }

    /**
     * True when the profile's decoy is missing, not an object, or not enabled.
     * Throws when the payload has no "profile" object.
     */
    @Throws(JSONException::class)
    fun profileDisablesDecoy(coreJson: String): Boolean {
        // Throws on malformed text and when "profile" is missing or not an object.
        val profile = JSONObject(coreJson).getJSONObject("profile")
        if (!profile.has("decoy") || profile.isNull("decoy")) return true
        val decoy = profile.optJSONObject("decoy") ?: return true
        // A missing "enabled" counts as disabled.
        return !decoy.optBoolean("enabled", false)
    }

    /** Local calendar day key (YYYY-MM-DD) for a wall-clock millis stamp. */
    fun localDay(epochMs: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(epochMs)
            .atZone(zone)
            .toLocalDate()
            .toString()

    data class Counters(val day: String, val bytesToday: Long, val requestsToday: Long)

    /**
     * Restore stored counters for `today`. A stored day that is not `today`
     * restores empty.
     */
    fun restore(stored: Counters?, today: String): Counters? {
        // Counters from another day restore nothing, so counts restart on a new local day.
        // Negative stored values clamp to zero.
        if (stored == null || stored.day != today) return null
        return Counters(
            stored.day,
            stored.bytesToday.coerceAtLeast(0L),
            stored.requestsToday.coerceAtLeast(0L),
        )
    }

    /**
     * Decoy counters from a status JSON: day must be YYYY-MM-DD and both
     * numeric fields present. Returns null when missing or invalid.
     */
    fun countersFromStatus(json: String): Counters? {
        var root: JSONObject
        try {
            root = JSONObject(json)
        } catch (_: Exception) {
            return null
        }
        if (!root.has("decoy") || root.isNull("decoy")) return null
        val decoy = root.optJSONObject("decoy") ?: return null
        val day = decoy.optString("day", "")
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(day)) return null
        // Both keys must be present. Their values are then read with 0 as the fallback and clamped
        // to zero.
        if (!decoy.has("bytes_today") || !decoy.has("requests_today")) return null
        return Counters(
            day,
            decoy.optLong("bytes_today", 0L).coerceAtLeast(0L),
            decoy.optLong("requests_today", 0L).coerceAtLeast(0L),
        )
    }

    /**
     * Pure stored-counter transition for a reported counters event. A report
     * for another day keeps `previous`; a current-day report replaces it unless
     * either counter went backwards against stored counters of the same day.
     */
    fun nextStored(previous: Counters?, reported: Counters, today: String): Counters? {
        // A report for another day leaves the stored value as it was, even when it is null.
        if (reported.day != today) return previous
        val bytes = reported.bytesToday.coerceAtLeast(0L)
        val requests = reported.requestsToday.coerceAtLeast(0L)
        // Example: stored 500 bytes and 4 requests, reported 480 bytes and 5 requests, keeps the
        // stored value because bytes fell. Stored counters from an earlier day are always
        // replaced.
        if (previous != null && previous.day == today &&
            (bytes < previous.bytesToday || requests < previous.requestsToday)
        ) {
            return previous // backward jitter — keep last-known
        }
        return Counters(today, bytes, requests)
    }

    /** Data Saver flag from RestrictBackgroundStatus ints (3 = enabled). */
    fun dataSaverOn(restrictBackgroundStatus: Int): Boolean =
        restrictBackgroundStatus == 3
}
