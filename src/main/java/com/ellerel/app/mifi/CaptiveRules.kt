/*
 * Builds a shell script that rebuilds the captive-portal iptables setup from scratch. Chains are
 * created if missing, then unhooked and flushed. When enabled, they are filled for each downstream
 * interface and hooked in first.
 */
package com.ellerel.app.mifi

import com.ellerel.app.share.VpnShareScript

/** iptables rules for MiFi captive portal + CRC (:18080/:18081). */
object CaptiveRules {
    const val CHAIN = "dawn_account_pre"
    const val INPUT = "dawn_account_in"

    fun script(enable: Boolean): String = buildString {
        // Under set -e, expected failures need || true or a loop condition to avoid aborting the
        // script.
        appendLine("set -e")
        appendLine("iptables -t nat -N $CHAIN 2>/dev/null || true")
        appendLine("iptables -N $INPUT 2>/dev/null || true")
        // Repeats until -D fails, so every duplicate jump is removed.
        appendLine("while iptables -t nat -D PREROUTING -j $CHAIN 2>/dev/null; do :; done")
        appendLine("while iptables -D INPUT -j $INPUT 2>/dev/null; do :; done")
        appendLine("iptables -t nat -F $CHAIN")
        appendLine("iptables -F $INPUT")
        if (!enable) return@buildString
        for (iface in VpnShareScript.DOWNSTREAM_CANDIDATES) {
            appendLine("iptables -t nat -A $CHAIN -i $iface -p tcp --dport 80 -j REDIRECT --to-ports ${DawnMiFi.CAPTIVE_PORT}")
            appendLine("iptables -t nat -A $CHAIN -i $iface -p udp --dport 53 -j REDIRECT --to-ports ${DawnMiFi.CAPTIVE_DNS_PORT}")
            // REDIRECT happens before INPUT, so INPUT must accept the redirected ports, not 80 and
            // 53.
            for ((proto, port) in listOf("tcp" to DawnMiFi.PORT, "tcp" to DawnMiFi.CAPTIVE_PORT, "udp" to DawnMiFi.CAPTIVE_DNS_PORT)) {
                appendLine("iptables -A $INPUT -i $iface -p $proto --dport $port -j ACCEPT")
            }
        }
        appendLine("iptables -t nat -I PREROUTING 1 -j $CHAIN")
        appendLine("iptables -I INPUT 1 -j $INPUT")
    }
}
