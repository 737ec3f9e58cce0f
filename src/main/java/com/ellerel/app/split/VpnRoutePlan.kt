package com.ellerel.app.split

/**
 * Defaults describe a full tunnel: everything routed through it, nothing excluded, no split.
 */
data class VpnRoutePlan(
    val ipv4DefaultSink: Boolean = true,
    val ipv6Blackhole: Boolean = true,
    /** Routes excluded from the tunnel (bypass hosts and region CIDRs). */
    val excludes: List<IpCidr> = emptyList(),
    /** Routes captured by the tunnel; defaults to 0.0.0.0/0. */
    val includes: List<IpCidr> = listOf(IpCidr(0, 0)),
    /** Split applied with cached region CIDRs. */
    val splitApplied: Boolean = false,
    /** Split requested but fell back to full tunnel. */
    val splitBlockedReason: String? = null,
)
