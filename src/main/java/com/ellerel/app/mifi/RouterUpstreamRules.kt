/*
 * Generates root shell scripts that send downstream traffic out one upstream interface behind a
 * captive portal. They use a policy rule at pref 9700 into table 201, plus iptables chains for
 * forwarding, NAT, redirection and input. captive places its rebuild between gate(true) and
 * gate(false), so downstream forwarding is rejected while old rules are cleared and new ones
 * added. clear removes the managed rules and the gate.
 */
package com.ellerel.app.mifi

import com.ellerel.app.share.VpnShareScript
import com.ellerel.app.split.IpCidr

/** Builds shell scripts that route downstream clients through a chosen upstream interface. */
object RouterUpstreamRules {
    private val downstream = VpnShareScript.DOWNSTREAM_CANDIDATES

    fun clear(): String = managedClear() + gate(false)

    private fun managedClear(): String = buildString {
        appendLine("set -e")
        // Each delete loops until it fails, which also removes duplicates left by repeated runs.
        downstream.forEach { appendLine("while ip -4 rule del pref 9700 iif $it lookup 201 2>/dev/null; do :; done") }
        appendLine("ip -4 route flush table 201 2>/dev/null || true")
        listOf(Triple("filter", "FORWARD", "dawn_up_fwd"), Triple("nat", "PREROUTING", "dawn_up_pre"),
            Triple("nat", "POSTROUTING", "dawn_up_nat"), Triple("filter", "INPUT", "dawn_up_in")).forEach { (t, h, chain) ->
            appendLine("while iptables -w 5 -t $t -D $h -j $chain 2>/dev/null; do :; done")
            // Chains are flushed but not deleted, so the later -N calls in captive find them
            // existing and are ignored.
            appendLine("iptables -w 5 -t $t -F $chain 2>/dev/null || true")
        }
        appendLine("while ip6tables -w 5 -D FORWARD -j dawn_up_fwd6 2>/dev/null; do :; done")
        appendLine("ip6tables -w 5 -F dawn_up_fwd6 2>/dev/null || true")
    }

    /**
     * When enabled, this puts a chain rejecting every downstream interface at position 1 of
     * FORWARD, and the -C checks stop repeated calls from adding copies.
     */
    private fun gate(enable: Boolean): String = buildString {
        listOf("iptables", "ip6tables").forEach { binary ->
            val chain = if (binary == "iptables") "dawn_up_gate" else "dawn_up_gate6"
            if (enable) {
                appendLine("$binary -w 5 -N $chain 2>/dev/null || true")
                downstream.forEach {
                    appendLine("$binary -w 5 -C $chain -i $it -j REJECT 2>/dev/null || $binary -w 5 -A $chain -i $it -j REJECT")
                }
                appendLine("$binary -w 5 -C FORWARD -j $chain 2>/dev/null || $binary -w 5 -I FORWARD 1 -j $chain")
            } else {
                appendLine("while $binary -w 5 -D FORWARD -j $chain 2>/dev/null; do :; done")
                appendLine("$binary -w 5 -F $chain 2>/dev/null || true")
                appendLine("$binary -w 5 -X $chain 2>/dev/null || true")
            }
        }
    }

    fun captive(iface: String, gateway: String?, clients: Set<String>): String {
        // Interface names and addresses are validated before they are placed into the script text.
        require(Regex("[a-zA-Z0-9_]{1,15}").matches(iface))
        require(gateway == null || validIp(gateway))
        require(clients.all(::validIp))
        return buildString {
            // Under set -e, any failing command without || stops the script before gate(false),
            // which leaves downstream forwarding rejected.
            appendLine("set -e")
            append(gate(true))
            append(managedClear())
            listOf("filter" to "dawn_up_fwd", "filter" to "dawn_up_in", "nat" to "dawn_up_pre", "nat" to "dawn_up_nat")
                .forEach { (t, c) -> appendLine("iptables -w 5 -t $t -N $c 2>/dev/null || true") }
            appendLine("ip6tables -w 5 -N dawn_up_fwd6 2>/dev/null || true")
            // With no gateway, the default route is just dev iface.
            appendLine("ip -4 route replace table 201 default ${gateway?.let { "via $it onlink " }.orEmpty()}dev $iface")
            downstream.forEach { down ->
                appendLine("ip -4 rule add pref 9700 iif $down lookup 201")
                // Allowed clients may forward out and get replies, and their DNS goes to port
                // 18055. With an empty set, all downstream forwarding is rejected.
                clients.forEach { client ->
                    appendLine("iptables -w 5 -A dawn_up_fwd -i $down -s $client -o $iface -j ACCEPT")
                    appendLine("iptables -w 5 -A dawn_up_fwd -i $iface -o $down -d $client -m conntrack --ctstate ESTABLISHED,RELATED -j ACCEPT")
                    listOf("udp", "tcp").forEach {
                        appendLine("iptables -w 5 -t nat -A dawn_up_pre -i $down -s $client -p $it --dport 53 -j REDIRECT --to-ports 18055")
                    }
                }
                appendLine("iptables -w 5 -A dawn_up_fwd -i $down -j REJECT")
                appendLine("ip6tables -w 5 -A dawn_up_fwd6 -i $down -j REJECT")
                // Appended in order, this ACCEPT comes after an allowed client's DNS redirect but
                // before the captive HTTP and DNS redirects below, so only other clients reach the
                // portal.
                clients.forEach { client -> appendLine("iptables -w 5 -t nat -A dawn_up_pre -i $down -s $client -j ACCEPT") }
                appendLine("iptables -w 5 -t nat -A dawn_up_pre -i $down -p tcp --dport 80 -j REDIRECT --to-ports ${DawnMiFi.CAPTIVE_PORT}")
                listOf("udp", "tcp").forEach { appendLine("iptables -w 5 -t nat -A dawn_up_pre -i $down -p $it --dport 53 -j REDIRECT --to-ports ${DawnMiFi.CAPTIVE_DNS_PORT}") }
                listOf("tcp" to DawnMiFi.PORT, "tcp" to DawnMiFi.CAPTIVE_PORT, "udp" to DawnMiFi.CAPTIVE_DNS_PORT, "tcp" to DawnMiFi.CAPTIVE_DNS_PORT, "udp" to 18055, "tcp" to 18055)
                    .forEach { (protocol, port) -> appendLine("iptables -w 5 -A dawn_up_in -i $down -p $protocol --dport $port -j ACCEPT") }
            }
            appendLine("iptables -w 5 -t nat -A dawn_up_nat -o $iface -j MASQUERADE")
            // Position 2 is used because the gate holds position 1 until gate(false) removes it.
            appendLine("iptables -w 5 -I FORWARD 2 -j dawn_up_fwd")
            appendLine("ip6tables -w 5 -I FORWARD 2 -j dawn_up_fwd6")
            appendLine("iptables -w 5 -t nat -I PREROUTING 1 -j dawn_up_pre")
            appendLine("iptables -w 5 -t nat -I POSTROUTING 1 -j dawn_up_nat")
            appendLine("iptables -w 5 -I INPUT 1 -j dawn_up_in")
            append(gate(false))
        }
    }

    fun validIp(value: String): Boolean {
        val address = IpCidr.parseIPv4(value) ?: return false
        return address > 0L && address < 0xE0000000L && address ushr 24 != 127L
    }
}
