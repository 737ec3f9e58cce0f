/*
 * Produces, as text, a shell script that installs or detaches DNS redirection with iptables. In
 * normal mode, port 53 traffic from the listed tethering interfaces goes to port 18054, and the
 * device's own DNS goes to 18055 for UDP or 18054 for TCP, except traffic owned by the given uid.
 */
package com.ellerel.app.mifi

/** Captive mode only unhooks the DNS redirect chains from PREROUTING and OUTPUT; the chains
 *  themselves and the INPUT allow chain stay in place. */
object RouterDnsRules {

    /** DNS sent by [uid] on the device itself is not redirected. */
    fun apply(uid: Int, captive: Boolean): String {
        // A uid of zero or below throws IllegalArgumentException before any script is built.
        require(uid > 0)
        if (captive) return buildString {
            for ((hook, chain) in listOf("PREROUTING" to "dawn_dns_pre", "OUTPUT" to "dawn_dns_out")) {
                // Each -D removes one matching jump, so looping until it fails clears duplicates
                // too.
                appendLine("while iptables -w 5 -t nat -D $hook -j $chain 2>/dev/null; do :; done")
            }
            // Ends the script on a command that succeeds.
            appendLine("true")
        }
        // Reruns are harmless: chain creation errors are ignored, ensure appends only when -C
        // finds no match, and jumps are inserted first only if missing.
        return """
        set -e
        for chain in dawn_dns_pre dawn_dns_out; do
          iptables -w 5 -t nat -N "${'$'}chain" 2>/dev/null || true
        done
        iptables -w 5 -N dawn_dns_in 2>/dev/null || true
        ensure() { table=$1; shift; iptables -w 5 -t "${'$'}table" -C "$@" 2>/dev/null || iptables -w 5 -t "${'$'}table" -A "$@"; }
        for iface in ap0 rndis0 wlan1 swlan0 softap0 usb0; do
          for proto in udp tcp; do
            ensure nat dawn_dns_pre -i "${'$'}iface" -p "${'$'}proto" --dport 53 -j REDIRECT --to-ports 18054
            ensure filter dawn_dns_in -i "${'$'}iface" -p "${'$'}proto" --dport 18054 -j ACCEPT
          done
        done
        # On-device UDP goes to the loopback-bound listener so replies leave from 127.0.0.1 and
        # match conntrack (the wildcard 18054 socket would answer from the tun0 address). Flush first:
        # an older UDP->18054 rule would otherwise keep matching.
        iptables -w 5 -t nat -F dawn_dns_out
        ensure nat dawn_dns_out -p udp --dport 53 -m owner ! --uid-owner $uid -j REDIRECT --to-ports 18055
        ensure nat dawn_dns_out -p tcp --dport 53 -m owner ! --uid-owner $uid -j REDIRECT --to-ports 18054
        for pair in 'nat PREROUTING dawn_dns_pre' 'nat OUTPUT dawn_dns_out' 'filter INPUT dawn_dns_in'; do
          set -- ${'$'}pair
          iptables -w 5 -t "${'$'}1" -C "${'$'}2" -j "${'$'}3" 2>/dev/null || iptables -w 5 -t "${'$'}1" -I "${'$'}2" 1 -j "${'$'}3"
        done
        """.trimIndent() + "\n"
    }
}
