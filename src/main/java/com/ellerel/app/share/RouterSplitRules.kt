package com.ellerel.app.share

import com.ellerel.app.split.IpCidr

/**
 * Pure device command builders for hotspot split routing.
 *
 * The commands select routing tables with `iif` rules instead of packet mark values. The DNS table is consulted
 * first (lower pref), then the region table.
 */
object RouterSplitRules {
    const val REGION_TABLE = 199
    const val DNS_TABLE = 200
    const val PREF_REGION = 9880
    const val PREF_DNS = 9870

    /**
     * Allows 1 to 15 characters, the Linux interface-name limit, with no spaces, quotes or '$',
     * and never a leading '-' or '.'. Names are pasted unquoted into shell text.
     */
    fun validIface(value: String): Boolean = value.matches(Regex("[a-zA-Z0-9_][a-zA-Z0-9_.-]{0,14}"))

    fun apply(
        tun: String,
        downstream: List<String>,
        upstream: String,
        gateway: String?,
        cidrs: List<IpCidr>,
        learned: Map<String, DnsRouteLeases.Lease>,
    ): String {
        // Checks every argument before any text is built, so bad input throws instead of producing
        // a partial script.
        require(validIface(tun) && validIface(upstream) && downstream.all(::validIface))
        require(gateway == null || IpCidr.parseIPv4(gateway) != null)
        val routeTarget = if (gateway == null) {
            "dev $upstream"
        } else {
            "via $gateway dev $upstream onlink"
        }
        val sh = StringBuilder()
        sh.append("set -e\n")
        // Flushing first means CIDRs dropped from the list since the last run do not linger in the
        // region table.
        sh.append("ip -4 route flush table $REGION_TABLE\n")

        // Batch every CIDR replacement into a single ip -batch invocation.
        if (cidrs.isNotEmpty()) {
            // The temp file is created readable by the owner only.
            sh.append("umask 077\n")
            sh.append("batch=\$(mktemp /data/local/tmp/dawn-routes.XXXXXX)\n")
            sh.append("trap 'rm -f \"\$batch\"' EXIT\n")
            // The quoted delimiter stops the shell from expanding anything in the route lines.
            sh.append("cat > \"\$batch\" <<'DAWN_ROUTE_BATCH'\n")
            cidrs.forEach { cidr ->
                sh.append("route replace ${cidr.dotted()} $routeTarget table $REGION_TABLE\n")
            }
            sh.append("DAWN_ROUTE_BATCH\n")
            sh.append("ip -4 -batch \"\$batch\"\n")
            sh.append("rm -f \"\$batch\"\n")
            // The file is already removed, so the exit trap is cleared to keep it from firing
            // later in the script.
            sh.append("trap - EXIT\n")
        }

        // Host routes are looked up at a higher priority; unlearned destinations fall through to table 199.
        learned.forEach { (ip, lease) ->
            require(IpCidr.parseIPv4(ip) != null)
            // Tunnel leases go to the tun device; other leases take the same path as the region
            // table.
            val target = if (lease.tunnel) "dev $tun" else routeTarget
            sh.append("ip -4 route replace $ip/32 $target table $DNS_TABLE\n")
        }

        downstream.forEach { iface ->
            listOf(PREF_DNS to DNS_TABLE, PREF_REGION to REGION_TABLE).forEach { (pref, table) ->
                sh.append("while ip -4 rule del pref $pref iif $iface lookup $table 2>/dev/null; do :; done\n")
                sh.append("ip -4 rule add pref $pref iif $iface lookup $table\n")
            }
            // Check before appending so repeated runs do not duplicate the forward rules.
            sh.append("iptables -C ellerel_hs_fwd -i $iface -o $upstream -j ACCEPT 2>/dev/null || " +
                "iptables -A ellerel_hs_fwd -i $iface -o $upstream -j ACCEPT\n")
            sh.append("iptables -C ellerel_hs_fwd -i $upstream -o $iface -m conntrack " +
                "--ctstate ESTABLISHED,RELATED -j ACCEPT 2>/dev/null || " +
                "iptables -A ellerel_hs_fwd -i $upstream -o $iface -m conntrack " +
                "--ctstate ESTABLISHED,RELATED -j ACCEPT\n")
        }

        // NAT uses each downstream interface's current subnet.
        downstream.forEach { iface ->
            sh.append("cidr=\$(ip -4 -o addr show $iface | awk '{print \$4}' | head -1)\n")
            // Interfaces with no IPv4 address yield an empty cidr and get no MASQUERADE rule.
            sh.append("if [ -n \"\$cidr\" ]; then " +
                "iptables -t nat -C ellerel_hs_nat -s \"\$cidr\" -o $upstream -j MASQUERADE 2>/dev/null || " +
                "iptables -t nat -A ellerel_hs_nat -s \"\$cidr\" -o $upstream -j MASQUERADE; fi\n")
        }
        return sh.toString()
    }

    fun updateDns(tun: String, upstream: String, gateway: String?, previous: Map<String, DnsRouteLeases.Lease>, next: Map<String, DnsRouteLeases.Lease>, force: Boolean = false): String {
        require(validIface(tun) && validIface(upstream))
        require(gateway == null || IpCidr.parseIPv4(gateway) != null)
        val routeTarget = if (gateway == null) {
            "dev $upstream"
        } else {
            "via $gateway dev $upstream onlink"
        }
        val sh = StringBuilder()
        // Tunnel leases are written before direct ones.
        next.entries.sortedByDescending { it.value.tunnel }.forEach { (ip, lease) ->
            require(IpCidr.parseIPv4(ip) != null)
            // Unchanged leases are skipped. Pass force to rewrite them all, for example after the
            // DNS table was flushed.
            if (!force && previous[ip]?.tunnel == lease.tunnel) return@forEach
            val target = if (lease.tunnel) "dev $tun" else routeTarget
            sh.append("ip -4 route replace $ip/32 $target table $DNS_TABLE\n")
        }
        // Remove host routes that are no longer leased.
        (previous.keys - next.keys).forEach { ip ->
            require(IpCidr.parseIPv4(ip) != null)
            // A route that is already gone does not fail the script.
            sh.append("ip -4 route del $ip/32 table $DNS_TABLE 2>/dev/null || true\n")
        }
        return sh.toString()
    }

    /**
     * Removes only Dawn ip-rules from all known downstreams and flushes the two non-default tables.
     */
    fun teardown(): String = buildString {
        // Errors are ignored so one failing delete does not stop the rest of the cleanup, and exit
        // 0 always reports success.
        append("set +e\n")
        VpnShareScript.DOWNSTREAM_CANDIDATES.forEach { iface ->
            listOf(PREF_DNS to DNS_TABLE, PREF_REGION to REGION_TABLE).forEach { (pref, table) ->
                append("while ip -4 rule del pref $pref iif $iface lookup $table 2>/dev/null; do :; done\n")
            }
        }
        append("ip -4 route flush table $DNS_TABLE\n")
        append("ip -4 route flush table $REGION_TABLE\n")
        append("exit 0\n")
    }
}
