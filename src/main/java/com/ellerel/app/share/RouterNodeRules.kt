/*
 * Builds root shell scripts for node routing. apply checks every input with require, which throws
 * on bad input, then writes /32 routes into table 202 through an ip batch file. It also keeps one
 * rule at pref 9860 per downstream interface, adds forward and NAT entries, and deletes the rules
 * of unselected candidates. teardown deletes the rules of every candidate and flushes the table.
 */
package com.ellerel.app.share

import com.ellerel.app.split.IpCidr

/**
 * Builds the root shell scripts that route node addresses through an ordinary
 * physical uplink.
 */
object RouterNodeRules {
    const val TABLE = 202
    const val PREF = 9860

    fun validIp(ip: String): Boolean {
        val v = IpCidr.parseIPv4(ip) ?: return false
        return v > 0L && v < 0xE0000000L && (v ushr 24) != 127L
    }

    fun apply(
        downstream: List<String>,
        upstream: String,
        gateway: String?,
        ips: Set<String>,
        changed: Boolean = true,
    ): String {
        require(RouterSplitRules.validIface(upstream))
        downstream.forEach { require(RouterSplitRules.validIface(it)) }
        gateway?.let { require(IpCidr.parseIPv4(it) != null) }
        ips.forEach { require(validIp(it)) }

        // With no gateway the route points straight at the interface.
        val target = if (gateway == null) "dev $upstream" else "via $gateway dev $upstream onlink"
        return buildString {
            // The script stops at the first failing command.
            append("set -e\n")
            // Without a flush, route replace leaves stale entries in the table.
            if (changed) append("ip -4 route flush table $TABLE\n")
            if (ips.isNotEmpty()) {
                // The quoted heredoc delimiter stops the shell from expanding the batch lines, and
                // the trap removes the temp file if the script exits early.
                append("umask 077\nbatch=\$(mktemp /data/local/tmp/dawn-nodes.XXXXXX)\ntrap 'rm -f \"\$batch\"' EXIT\ncat > \"\$batch\" <<'DAWN_NODE_BATCH'\n")
                ips.sorted().forEach { append("route replace $it/32 $target table $TABLE\n") }
                append("DAWN_NODE_BATCH\nip -4 -batch \"\$batch\"\nrm -f \"\$batch\"\ntrap - EXIT\n")
            }

            // Remove obsolete selectors before reasserting the selected ones.
            VpnShareScript.DOWNSTREAM_CANDIDATES.filterNot(downstream::contains)
                .forEach { append("while ip -4 rule del pref $PREF iif $it lookup $TABLE 2>/dev/null; do :; done\n") }

            // Each check runs before its add, so repeated runs do not duplicate rules or iptables
            // entries.
            downstream.forEach { iface ->
                append("ip -4 rule show | grep -q '^$PREF:.*iif $iface .*lookup $TABLE' || ip -4 rule add pref $PREF iif $iface lookup $TABLE\n")
                append("iptables -C ellerel_hs_fwd -i $iface -o $upstream -j ACCEPT 2>/dev/null || iptables -A ellerel_hs_fwd -i $iface -o $upstream -j ACCEPT\n")
                append("iptables -C ellerel_hs_fwd -i $upstream -o $iface -m conntrack --ctstate ESTABLISHED,RELATED -j ACCEPT 2>/dev/null || iptables -A ellerel_hs_fwd -i $upstream -o $iface -m conntrack --ctstate ESTABLISHED,RELATED -j ACCEPT\n")
                // NAT uses the interface's first IPv4 CIDR and is skipped when the interface has
                // none.
                append("cidr=\$(ip -4 -o addr show $iface | awk '{print \$4}' | head -1)\n")
                append("if [ -n \"\$cidr\" ]; then iptables -t nat -C ellerel_hs_nat -s \"\$cidr\" -o $upstream -j MASQUERADE 2>/dev/null || iptables -t nat -A ellerel_hs_nat -s \"\$cidr\" -o $upstream -j MASQUERADE; fi\n")
            }
        }
    }

    /** Removes the selectors of every downstream candidate and flushes the table. */
    fun teardown(): String = buildString {
        // Errors do not stop the script, so every deletion and the flush run, and exit 0 ends it
        // with status zero.
        append("set +e\n")
        VpnShareScript.DOWNSTREAM_CANDIDATES.forEach { iface ->
            append("while ip -4 rule del pref $PREF iif $iface lookup $TABLE 2>/dev/null; do :; done\n")
        }
        append("ip -4 route flush table $TABLE\n")
        append("exit 0\n")
    }
}
