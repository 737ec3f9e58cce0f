package com.ellerel.app.split

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the split prefetch profile as JSON: version, country, ip_ranges_version,
 * sensitive_domains, domestic_cname_patterns, never_domestic_roots, the DNS
 * direct/block subset of the user rules, and china_list_active.
 */
object DomainClassProfile {
    /**
     * Effective rule country: explicit region pick, else [profileCountry], else CN.
     * Blank and AUTO count as no pick. Always non-blank.
     */
    fun rulesCountry(profileCountry: String?, selectedRegion: String?): String {
        // Trimming and uppercasing make " auto " and "cn" match "AUTO" and "CN".
        fun usable(s: String?): String = s?.trim()?.uppercase().orEmpty().let {
            if (it.isEmpty() || it == "AUTO") "" else it
        }
        return usable(selectedRegion).ifEmpty { usable(profileCountry).ifEmpty { "CN" } }
    }

    /** The prefetch/chinaList gate: on only when the country split is on AND a profile shipped. */
    fun chinaListActive(splitOn: Boolean, hasProfile: Boolean): Boolean = splitOn && hasProfile

    /**
     * Only enabled DNS rules (blank kind counts as DNS) with a `direct` or `block`
     * action and a non-blank pattern go into `rules`.
     */
    fun json(
        version: Int,
        sensitiveDomains: List<String>,
        domesticCnamePatterns: List<String>,
        neverDomesticRoots: List<String>,
        rules: List<SplitDnsRule>,
        chinaListActive: Boolean,
        country: String,
        ipRangesVersion: Long = 0L,
    ): String {
        val arr = JSONArray()
        for (r in rules) {
            if (!r.enabled) continue
            // A blank kind counts as DNS; any other kind is skipped.
            if (r.kind.trim().lowercase().let { it.isNotEmpty() && it != "dns" }) continue
            val action = r.action.trim().lowercase()
            if (action != "direct" && action != "block") continue
            if (r.pattern.isBlank()) continue
            // The pattern is written untrimmed, while the action is written lowercased.
            arr.put(JSONObject().put("kind", "dns").put("pattern", r.pattern).put("action", action))
        }
        return JSONObject()
            .put("version", version)
            .put("country", rulesCountry(country, null))
            .put("ip_ranges_version", ipRangesVersion)
            .put("sensitive_domains", JSONArray(sensitiveDomains))
            .put("domestic_cname_patterns", JSONArray(domesticCnamePatterns))
            .put("never_domestic_roots", JSONArray(neverDomesticRoots))
            .put("rules", arr)
            .put("china_list_active", chinaListActive)
            .toString()
    }
}
