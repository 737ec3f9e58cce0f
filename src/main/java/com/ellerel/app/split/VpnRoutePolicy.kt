package com.ellerel.app.split

/**
 * Pure IPv4 route math for TUN default-domestic.
 */
object VpnRoutePolicy {

    /** excludeRoute API floor. */
    const val EXCLUDE_ROUTE_MIN_SDK = 33

    fun plan(
        splitOn: Boolean,
        regionCidrs: List<IpCidr>,
        bypassHosts: List<String>,
        sdk: Int,
        requiredTunnelHosts: List<String> = emptyList(),
    ): VpnRoutePlan {
        // Linked set drops duplicate bypass hosts while keeping their first-seen order.
        val bypass = linkedSetOf<IpCidr>()
        for (host in bypassHosts) {
            val h = host.substringBefore(':').trim()
            IpCidr.host32(h)?.let { bypass.add(it) }
        }
        // Hosts host32 cannot parse are not protected from exclusion.
        val endpointHosts = requiredTunnelHosts
            .mapNotNull { IpCidr.host32(it) }
        // Hosts that must stay in the tunnel are never excluded.
        val excludes = CidrTable.merge(
            bypass.toList() + if (splitOn) regionCidrs else emptyList(),
        ).let { CidrTable.subtract(it, endpointHosts) }
        // Below the excludeRoute floor, the excludes are carved out of the included routes instead.
        val includes = if (sdk < EXCLUDE_ROUTE_MIN_SDK) {
            CidrTable.subtract(listOf(IpCidr(0, 0)), excludes)
        } else {
            listOf(IpCidr(0, 0))
        }
        // Split on with no cached region CIDRs means full tunnel, and the reason is recorded.
        return VpnRoutePlan(
            excludes = excludes,
            includes = includes,
            splitApplied = splitOn && regionCidrs.isNotEmpty(),
            splitBlockedReason = if (splitOn && regionCidrs.isEmpty()) {
                "no region CIDRs cached"
            } else {
                null
            },
        )
    }
}
