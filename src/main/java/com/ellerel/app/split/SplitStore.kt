/*
 * Keeps per-country split data as files in a "split" folder under the given files directory: IP
 * range text with its hash, fetch and decoy-fetch attempt records, a cached profile JSON and probe
 * targets. init must run before anything else, because every path is built through root(), which
 * throws until then. Each file name embeds the normalized country code. Profiles round-trip
 * through saveProfile and parseProfileJson. Probe targets are written to a temp file and then
 * renamed. Most reads return null, or a zero attempt, when the file is missing, and the profile
 * and probe-target loaders do the same when parsing fails.
 */
package com.ellerel.app.split

import com.ellerel.app.decoy.DecoyPolicy
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object SplitStore {
    @Volatile private var dir: File? = null

    fun init(filesDir: File) {
        // mkdirs also creates missing parents; its result is not checked, so a failure only shows
        // up when a later write fails.
        dir = File(filesDir, "split").apply { if (!exists()) mkdirs() }
    }

    /**
     * error() throws IllegalStateException, so calling any load or save before init fails loudly
     * rather than using a wrong path.
     */
    private fun root(): File = dir ?: error("SplitStore.init() not called")

    /**
     * Codes that normalize to the same value share one file.
     */
    fun ipFile(country: String): File = File(root(), "region_ipv4_${SplitCountries.normalize(country)}.txt")

    fun profileFile(country: String): File = File(root(), "split_profile_${SplitCountries.normalize(country)}.json")

    /** Per-country probe targets file. */
    fun probeTargetFile(country: String): File =
        File(root(), "probe_targets_${SplitCountries.normalize(country)}.json")

    /**
     * isFile is false for a missing path and for a directory; both give null.
     */
    fun loadIpText(country: String): String? = ipFile(country).takeIf { it.isFile }?.readText()

    fun saveIpText(country: String, text: String) {
        ipFile(country).writeText(text)
    }

    /**
     * A missing file becomes "" through orEmpty and then null through takeIf, so callers see null
     * for missing, empty and whitespace-only hashes alike.
     */
    fun loadIpSha(country: String): String? =
        ipShaFile(country).takeIf { it.isFile }?.readText()?.trim().orEmpty().takeIf { it.isNotBlank() }

    fun saveIpSha(country: String, sha: String) {
        val s = sha.trim()
        // A blank hash is ignored, so a previously stored hash stays in place.
        if (s.isEmpty()) return
        ipShaFile(country).writeText(s)
    }

    private fun ipShaFile(country: String): File =
        File(root(), "region_ipv4_${SplitCountries.normalize(country)}.sha256")

    /**
     * Normal fetch attempts and decoy attempts use separate files, so recording one never
     * overwrites the other.
     */
    fun loadAttempt(country: String): SplitFetchAttempt =
        readAttempt(attemptFile(country))

    fun saveAttempt(country: String, atMs: Long, ok: Boolean) {
        writeAttempt(attemptFile(country), atMs, ok)
    }

    fun loadDecoyAttempt(country: String): SplitFetchAttempt =
        readAttempt(decoyAttemptFile(country))

    fun saveDecoyAttempt(country: String, atMs: Long, ok: Boolean) {
        writeAttempt(decoyAttemptFile(country), atMs, ok)
    }

    private fun attemptFile(country: String): File =
        File(root(), "split_attempt_${SplitCountries.normalize(country)}.txt")

    private fun decoyAttemptFile(country: String): File =
        File(root(), "split_decoy_attempt_${SplitCountries.normalize(country)}.txt")

    /** File format: "<ok 1|0>,<atMs>". */
    private fun readAttempt(f: File): SplitFetchAttempt {
        // No record reads as time 0 and not ok.
        if (!f.isFile) return SplitFetchAttempt(0, false)
        val parts = f.readText().trim().split(',')
        if (parts.size < 2) return SplitFetchAttempt(0, false)
        // The ok flag is true only for exactly "1". For example, "1,5000" gives time 5000 and ok,
        // while "0,abc" gives time 0 and not ok.
        return SplitFetchAttempt(parts[1].toLongOrNull() ?: 0L, parts[0] == "1")
    }

    private fun writeAttempt(f: File, atMs: Long, ok: Boolean) {
        // Writes ok first and the timestamp second, matching the field order readAttempt splits
        // on.
        f.writeText("${if (ok) "1" else "0"},$atMs")
    }

    fun loadProfile(country: String): CachedSplitProfile? {
        val f = profileFile(country)
        if (!f.isFile) return null
        // Any read or parse exception yields null, so a corrupt cache is treated the same as an
        // absent one.
        return try {
            parseProfileJson(f.readText())
        } catch (e: Exception) {
            null
        }
    }

    fun loadProbeTargets(country: String): ProbeTargetRecord? {
        val f = probeTargetFile(country)
        if (!f.isFile) return null
        return try {
            // A missing version reads as 0. A missing array becomes "[]" before sanitizing, so
            // probeTargetsJson is never null.
            val root = JSONObject(f.readText())
            ProbeTargetRecord(
                version = root.optInt("version", 0),
                probeTargetsJson = ServerProbeTargets.sanitize(
                    ServerProbeTargets.arrayJson(root) ?: "[]",
                ),
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Atomic: write temp file then rename to avoid half-written cache. */
    fun saveProbeTargets(country: String, record: ProbeTargetRecord) {
        val json = JSONObject()
            .put("version", record.version)
            .put("probe_targets", JSONArray(ServerProbeTargets.sanitize(record.probeTargetsJson)))
        val cc = SplitCountries.normalize(country)
        // A blank normalized code writes nothing, although the JSON above has already been built.
        if (cc.isEmpty()) return
        val finalFile = probeTargetFile(cc)
        // The temp file sits in the same folder, so the rename stays on one filesystem.
        val tmp = File(finalFile.parentFile, "${finalFile.name}.tmp")
        tmp.writeText(json.toString())
        val from = tmp.toPath()
        val to = finalFile.toPath()
        try {
            // With ATOMIC_MOVE, readers see either the old file or the new one, never a partial
            // write.
            Files.move(
                from,
                to,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // The fallback still replaces the target, but the swap is no longer atomic.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Probe targets JSON from local per-country cache. */
    fun loadProbeTargetsJson(country: String): String? =
        loadProbeTargets(country)?.probeTargetsJson

    /**
     * fileCountry lets a profile be stored under a different file code than its own country field.
     */
    fun saveProfile(profile: CachedSplitProfile, fileCountry: String = profile.country) {
        val root = JSONObject()
            .put("country", profile.country)
            .put("name", profile.name)
            .put("default_action", profile.defaultAction)
            .put("tunnel_dns", profile.tunnelDns)
            .put("version", profile.version)
            .put("fetched_at", profile.fetchedAt)
            .put("cache_schema", profile.cacheSchema)
            .put("decoy_only", profile.decoyOnly)
            .put("decoy_fetched_at", profile.decoyFetchedAt)
            .put("probe_targets", JSONArray(ServerProbeTargets.sanitize(profile.probeTargetsJson)))
        val rules = JSONArray()
        for (r in profile.rules) {
            rules.put(
                JSONObject()
                    .put("kind", r.kind)
                    .put("pattern", r.pattern)
                    .put("action", r.action)
                    .put("priority", r.priority)
                    .put("enabled", r.enabled)
                    .put("note", r.note),
            )
        }
        // The lists go at the top level. Saved files have no "profile" key, so parseProfileJson
        // treats the root as the profile and finds them there.
        root.put("rules", rules)
        root.put("sensitive_domains", JSONArray(profile.sensitiveDomains))
        root.put("domestic_cname_patterns", JSONArray(profile.domesticCnamePatterns))
        root.put("never_domestic_roots", JSONArray(profile.neverDomesticRoots))
        root.put("foreign_first_domains", JSONArray(profile.foreignPriority))
        root.put("foreign_first_exceptions", JSONArray(profile.foreignPriorityExceptions))
        root.put("ip_ranges_version", profile.ipRangesVersion)
        // The decoy is kept only when it is non-blank and parses as a JSON object; otherwise it is
        // dropped silently and the profile is still saved.
        profile.decoyJson?.takeIf { it.isNotBlank() }?.let { decoyJson ->
            try {
                root.put("decoy", JSONObject(decoyJson))
            } catch (e: Exception) {
            }
        }
        // If fileCountry normalizes to blank, the raw profile.country is used as the file code.
        val cc = SplitCountries.normalize(fileCountry).ifBlank { profile.country }
        profileFile(cc).writeText(root.toString())
    }

    fun parseProfileJson(text: String): CachedSplitProfile {
        val root = JSONObject(text)
        // Accepts both a wrapper with a nested "profile" object and a flat object. The country is
        // taken from the profile first and from the root second.
        val prof = root.optJSONObject("profile") ?: root
        val country = prof.optString("country").ifBlank { root.optString("country") }
        // Rules are always read from the root, never from the nested profile.
        val rulesArr = root.optJSONArray("rules") ?: JSONArray()
        val rules = mutableListOf<SplitDnsRule>()
        for (i in 0 until rulesArr.length()) {
            val o = rulesArr.optJSONObject(i) ?: continue
            val pattern = o.optString("pattern")
            // Rules with a blank pattern are skipped. Missing fields default to kind "dns", action
            // "direct", priority 100 and enabled.
            if (pattern.isBlank()) continue
            rules.add(
                SplitDnsRule(
                    kind = o.optString("kind", "dns"),
                    pattern = pattern,
                    action = o.optString("action", "direct"),
                    priority = o.optInt("priority", 100),
                    enabled = o.optBoolean("enabled", true),
                    note = o.optString("note", ""),
                ),
            )
        }
        // Name, default action, DNS, version and the domain lists come from the profile object.
        // Fetch times, cache schema and decoy-only come from the root. ipRangesVersion tries the
        // profile and then the root, and the decoy is extracted from the whole text.
        return CachedSplitProfile(
            country = country,
            name = prof.optString("name", country),
            defaultAction = prof.optString("default_action", "tunnel"),
            tunnelDns = prof.optString("tunnel_dns", "1.1.1.1,8.8.8.8"),
            version = prof.optInt("version", 0),
            rules = rules,
            fetchedAt = root.optLong("fetched_at", 0L),
            sensitiveDomains = stringList(prof, "sensitive_domains"),
            domesticCnamePatterns = stringList(prof, "domestic_cname_patterns"),
            neverDomesticRoots = stringList(prof, "never_domestic_roots"),
            foreignPriority = stringList(prof, "foreign_first_domains"),
            foreignPriorityExceptions = stringList(prof, "foreign_first_exceptions"),
            ipRangesVersion = prof.optLong("ip_ranges_version", root.optLong("ip_ranges_version", 0)),
            decoyJson = DecoyPolicy.extractDecoyJson(text),
            cacheSchema = root.optInt("cache_schema", 0),
            decoyOnly = root.optBoolean("decoy_only", false),
            decoyFetchedAt = root.optLong("decoy_fetched_at", 0L),
            probeTargetsJson = ServerProbeTargets.sanitize(ServerProbeTargets.arrayJson(root) ?: "[]"),
        )
    }

    /**
     * A missing key gives an empty list. Each entry is trimmed, and blank entries are dropped.
     */
    internal fun stringList(obj: JSONObject, key: String): List<String> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            arr.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        }
        return out
    }
}
