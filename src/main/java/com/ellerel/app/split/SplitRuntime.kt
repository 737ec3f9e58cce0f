package com.ellerel.app.split

/**
 * In-memory split routing state.
 */
object SplitRuntime {

    /** Split routing toggle. */
    @Volatile var routeSplitEnabled: Boolean = true

    /** Selected split country code. */
    @Volatile var country: String = "DEFAULT"

    /** How the country was resolved (for logs / debugging). */
    @Volatile var geoSource: String = "fallback"

    @Volatile var dnsRules: List<SplitDnsRule> = emptyList()

    @Volatile var cidrs: List<IpCidr> = emptyList()

    /** IPv4 hosts that connect directly (see [applyBypass]). */
    @Volatile var bypassHosts: List<String> = emptyList()

    /** Active split profile name; empty until loaded. */
    @Volatile var profileName: String = ""

    /** Compiled bundle version (0 = none yet). */
    @Volatile var profileVersion: Int = 0

    /** Compiled domain classification JSON (null until first pull). */
    @Volatile var domainClassJson: String? = null

    @Volatile var ipRangesVersion: Long = 0L

    /** Server-issued probe targets JSON from the compiled profile (null = use defaults). */
    @Volatile var serverProbeTargetsJson: String? = null

    /** Total DNS rule count of the last loaded profile. */
    @Volatile var dnsRuleCount: Int = 0

    /** DNS servers for the active region, ordered. */
    @Volatile var regionDnsServers: List<String> = emptyList()

    /** Last human-readable split status line. */
    @Volatile var lastMessage: String = ""

    /** Normalize + dedupe IPv4 candidates from DNS rule hosts. */
    fun applyBypass(hosts: Collection<String>) {
        // LinkedHashSet drops duplicates and keeps first-seen order.
        val out = LinkedHashSet<String>()
        for (h in hosts) {
            val ip = h.substringBefore(':').trim()
            if (ip.isEmpty() || IpCidr.parseIPv4(ip) == null) continue
            out.add(ip)
        }
        // A new list is assigned in one step, so readers of the volatile field see either the old
        // set or the new one.
        bypassHosts = out.toList()
    }
}
