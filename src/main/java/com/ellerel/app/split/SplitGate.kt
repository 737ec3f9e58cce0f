package com.ellerel.app.split

/**
 * Single owner for Split Tunneling gate decisions; callers consult these helpers instead of
 * re-evaluating the gate inline.
 *
 * Decoy is **not** gated by split-on; a [FetchPurpose.DECOY] fetch depends only on its own flag.
 */
internal object SplitGate {

    enum class FetchPurpose { ROUTING, DECOY }

    /** Whether the app may hit the server for split profile / decoy descriptors. */
    fun shouldFetch(splitOn: Boolean, purpose: FetchPurpose, decoyOn: Boolean = false): Boolean =
        when (purpose) {
            // Routing fetches follow split mode alone. decoyOn is ignored here.
            FetchPurpose.ROUTING -> splitOn
            // Decoy ignores splitOn, so a decoy fetch can run with split tunneling off. The
            // default decoyOn = false means callers that omit it never fetch decoys.
            FetchPurpose.DECOY -> decoyOn
        }

    /** Learn which IPs belong to domestic names. */
    fun learnOwnership(splitOn: Boolean): Boolean = splitOn

    /** Record ownership when a domestic rule lands. */
    fun createOwnership(splitOn: Boolean): Boolean = splitOn

    /** Consult learned ownership when admitting an IP that matched no rule. */
    fun domesticLookup(splitOn: Boolean): Boolean = splitOn

    /** Resolve DNS locally instead of through the tunnel. */
    fun localDns(splitOn: Boolean): Boolean = splitOn

    /** Feed DNS-observed IPs toward the tunnel. Always true, regardless of split mode. */
    fun feedDnsToTunnel(@Suppress("UNUSED_PARAMETER") splitOn: Boolean): Boolean = true

    /** Install split IP routing. */
    fun routing(splitOn: Boolean): Boolean = splitOn

    /** Apply the downloaded domestic DNS rule table. */
    fun applyRules(splitOn: Boolean): Boolean = splitOn

    /** Exclude domestic CIDRs from the VPN routes. */
    fun excludeDomesticRoutes(splitOn: Boolean): Boolean = splitOn
}
