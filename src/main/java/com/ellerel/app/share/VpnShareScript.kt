/*
 * Builds the text of three root shell scripts as Kotlin strings. One routes tether clients' IPv4
 * traffic out through a VPN tun interface, one removes what that added, and one verifies the
 * result. The constants below are spliced into each script as shell variables, so chain names,
 * table number and rule preference must match across apply, teardown and check, or teardown will
 * miss what apply created. Apply exits early unless the tun and at least one downstream interface
 * are up. It then sets forwarding sysctls, points the custom table's default route at the tun,
 * adds per-interface ip rules, and installs iptables jumps and rules in dedicated chains, checking
 * before each add so re-runs do not duplicate. Callers run the returned string in a root shell;
 * nothing here executes it.
 */
package com.ellerel.app.share

/**
 * Root shell scripts that route SoftAP/USB tether clients through the VPN tun
 * interface (apply, teardown and health check).
 */
object VpnShareScript {

    /**
     * Filter chain that apply inserts at the top of FORWARD. Per downstream interface, it holds a
     * UDP 443 DROP toward the tun and ACCEPT rules in both directions. The check script probes
     * only the downstream→tun ACCEPT here.
     */
    const val CHAIN_FWD = "ellerel_hs_fwd"
    /**
     * Nat chain hooked into POSTROUTING. It holds MASQUERADE rules for AP_CIDR, USB_CIDR and each
     * up interface's derived network, all limited to traffic leaving via the tun.
     */
    const val CHAIN_NAT = "ellerel_hs_nat"
    /**
     * Apply hooks this chain into nat PREROUTING and then flushes it on every run. Teardown
     * unhooks it and deletes it.
     */
    const val CHAIN_PRE = "ellerel_hs_pre"
    /**
     * Mangle chain jumped to from both FORWARD and POSTROUTING. Teardown therefore calls drop_jump
     * twice. The first call's -X fails because POSTROUTING still references the chain, and the
     * second call's -X succeeds once both jumps are gone.
     */
    const val CHAIN_MSS = "ellerel_hs_mss"
    /**
     * ip6tables filter chain hooked into FORWARD that drops IPv6 forwarded in or out of each
     * downstream interface. Teardown re-enables IPv6 on every candidate interface unless a marker
     * file exists.
     */
    const val CHAIN_FWD6 = "ellerel_hs_fwd6"
    /** Filter INPUT chain created alongside the other hotspot chains. */
    const val CHAIN_INPUT = "ellerel_hs_in"

    /** Custom routing table holding the v4 default via tun. */
    const val TABLE_ID = 198
    /** Default ip rule pref; lowered below a competing iif rule when needed. */
    const val RULE_PREF = 9900
    const val DNS = "1.1.1.1"
    /**
     * Passed to --set-mss for SYN packets leaving via the tun. Against a 1280-byte tun MTU, 1280
     * minus 40 bytes of IPv4+TCP headers allows 1240, so 1200 leaves a further 40 bytes of margin.
     */
    const val MSS = 1200

    /**
     * Masqueraded unconditionally, whether or not its interface is up. This is in addition to the
     * network derived from each up interface's own address.
     */
    const val AP_CIDR = "192.168.43.0/24"
    const val USB_CIDR = "192.168.42.0/24"

    /**
     * SoftAP/downstream iface candidates — only those that exist and are up
     * are rule-routed + NATted.
     */
    val DOWNSTREAM_CANDIDATES = listOf("ap0", "rndis0", "wlan1", "swlan0", "softap0", "usb0")
    val TUN_CANDIDATES = listOf("tun0", "tun1")
    /**
     * Used in apply and check whenever the caller passes a blank tun name.
     */
    const val DEFAULT_TUN = "tun0"

    /**
     * apply — builds the full hotspot-through-VPN state for a specific [tun].
     * Idempotent (ensure_* check-before-add).
     * [downstream] narrows which SoftAP ifaces to apply (default: all candidates).
     */
    fun applyScript(
        tun: String = DEFAULT_TUN,
        downstream: List<String> = DOWNSTREAM_CANDIDATES,
    ): String {
        // Drops blank names and collapses duplicates before joining with spaces, because the
        // shell's for loop splits on whitespace. For example, listOf("ap0", "", "ap0", "usb0")
        // becomes "ap0 usb0". An empty list yields empty CANDIDATES, so apply prints its "no
        // SoftAP/USB iface up" line and exits 0.
        val down = downstream.filter { it.isNotBlank() }.distinct().joinToString(" ")
        // Turns "" or "  " into tun0, so TUN is never empty in the script. Non-blank names are
        // inserted as given, inside double quotes.
        val tunIface = tun.ifBlank { DEFAULT_TUN }
        return """
            # ElleRel Android hotspot-through-VPN (root)
            # Validated on MediaTek MiFi M3A: ap0 (+ optional rndis0) → $tunIface
            set +e
            export PATH=/system/bin:/system/xbin:/vendor/bin:/sbin:${'$'}PATH
            TUN="$tunIface"
            TABLE=$TABLE_ID
            PREF=$RULE_PREF
            DNS=$DNS
            MSS=$MSS
            AP_CIDR=$AP_CIDR
            USB_CIDR=$USB_CIDR
            CHAIN_FWD=$CHAIN_FWD
            CHAIN_NAT=$CHAIN_NAT
            CHAIN_PRE=$CHAIN_PRE
            CHAIN_MSS=$CHAIN_MSS
            CHAIN_FWD6=$CHAIN_FWD6
            CANDIDATES="$down"

            iface_up() {
              [ -d "/sys/class/net/${'$'}1" ] || return 1
              st=${'$'}(cat "/sys/class/net/${'$'}1/operstate" 2>/dev/null)
              [ "${'$'}st" = "up" ] || [ "${'$'}st" = "unknown" ]
            }

            if ! iface_up "${'$'}TUN"; then
              echo "ellerel-hs: tun ${'$'}TUN not up — skip apply"
              exit 0
            fi

            DOWN=""
            for ifc in ${'$'}CANDIDATES; do
              if iface_up "${'$'}ifc"; then
                DOWN="${'$'}DOWN ${'$'}ifc"
              fi
            done
            DOWN=${'$'}(echo "${'$'}DOWN" | sed 's/^ *//')
            if [ -z "${'$'}DOWN" ]; then
              echo "ellerel-hs: no SoftAP/USB iface up — skip apply"
              exit 0
            fi

            echo 1 > /proc/sys/net/ipv4/ip_forward 2>/dev/null
            echo 1 > /proc/sys/net/ipv4/conf/all/forwarding 2>/dev/null
            echo 2 > /proc/sys/net/ipv4/conf/all/rp_filter 2>/dev/null
            echo 0 > /proc/sys/net/ipv4/conf/${'$'}TUN/rp_filter 2>/dev/null
            echo 1 > /proc/sys/net/ipv4/conf/${'$'}TUN/forwarding 2>/dev/null

            # 1) custom table: default via tun (not wlan0/ccmni*)
            ip route replace default dev "${'$'}TUN" table "${'$'}TABLE" 2>/dev/null

            ensure_iif_rule() {
              ifc="${'$'}1"
              compete=${'$'}(ip -4 rule show 2>/dev/null | awk -v ifc="${'$'}ifc" -v t="${'$'}TABLE" '
                index(${'$'}0, "iif " ifc) && !index(${'$'}0, "lookup " t) &&
                !index(${'$'}0, "lookup 199") && !index(${'$'}0, "lookup 200") && !index(${'$'}0, "lookup 202") {
                  p=${'$'}1; gsub(":", "", p);
                  if (p+0 > 0 && (min=="" || p+0 < min+0)) min=p
                }
                END { if (min!="") print min }')
              our=${'$'}(ip -4 rule show 2>/dev/null | awk -v ifc="${'$'}ifc" -v t="${'$'}TABLE" '
                index(${'$'}0, "iif " ifc) && index(${'$'}0, "lookup " t) {
                  p=${'$'}1; gsub(":", "", p); print p; exit
                }')
              # keep if we already sit ahead of tether→cellular (lookup ccmni*)
              if [ -n "${'$'}our" ]; then
                if [ -z "${'$'}compete" ] || [ "${'$'}our" -lt "${'$'}compete" ]; then
                  echo "ellerel-hs: ip rule iif ${'$'}ifc lookup ${'$'}TABLE pref ${'$'}our (keep)"
                  return
                fi
                ip rule del pref "${'$'}our" 2>/dev/null
              fi
              use=${'$'}PREF
              if [ -n "${'$'}compete" ] && [ "${'$'}compete" -le "${'$'}use" ]; then
                use=${'$'}((compete - 10))
                if [ "${'$'}use" -lt 100 ]; then use=100; fi
              fi
              ip rule add iif "${'$'}ifc" lookup "${'$'}TABLE" pref "${'$'}use"
              echo "ellerel-hs: ip rule iif ${'$'}ifc lookup ${'$'}TABLE pref ${'$'}use"
            }

            for ifc in ${'$'}DOWN; do
              ensure_iif_rule "${'$'}ifc"
              echo 2 > "/proc/sys/net/ipv4/conf/${'$'}ifc/rp_filter" 2>/dev/null
              echo 1 > "/proc/sys/net/ipv4/conf/${'$'}ifc/forwarding" 2>/dev/null
              # 5) IPv6 off on SoftAP — cellular RA otherwise bypasses VPN
              echo 1 > "/proc/sys/net/ipv6/conf/${'$'}ifc/disable_ipv6" 2>/dev/null
              ip -6 addr flush dev "${'$'}ifc" 2>/dev/null
            done

            ensure_jump() {
              table="${'$'}1"; parent="${'$'}2"; chain="${'$'}3"
              iptables -t "${'$'}table" -N "${'$'}chain" 2>/dev/null
              iptables -t "${'$'}table" -C "${'$'}parent" -j "${'$'}chain" 2>/dev/null \
                || iptables -t "${'$'}table" -I "${'$'}parent" -j "${'$'}chain"
            }
            ensure_jump6() {
              parent="${'$'}1"; chain="${'$'}2"
              ip6tables -N "${'$'}chain" 2>/dev/null
              ip6tables -C "${'$'}parent" -j "${'$'}chain" 2>/dev/null \
                || ip6tables -I "${'$'}parent" -j "${'$'}chain"
            }

            ensure_jump filter INPUT "ellerel_hs_in"
            ensure_jump filter FORWARD "${'$'}CHAIN_FWD"
            ensure_jump nat POSTROUTING "${'$'}CHAIN_NAT"
            ensure_jump nat PREROUTING "${'$'}CHAIN_PRE"
            iptables -t nat -F "${'$'}CHAIN_PRE"
            ensure_jump mangle FORWARD "${'$'}CHAIN_MSS"
            ensure_jump mangle POSTROUTING "${'$'}CHAIN_MSS"
            ensure_jump6 FORWARD "${'$'}CHAIN_FWD6" 2>/dev/null

            ensure_v4() {
              table="${'$'}1"; shift
              iptables -t "${'$'}table" -C "${'$'}@" 2>/dev/null \
                || iptables -t "${'$'}table" -A "${'$'}@"
            }
            ensure_v6() {
              ip6tables -C "${'$'}@" 2>/dev/null || ip6tables -A "${'$'}@"
            }

            for ifc in ${'$'}DOWN; do
              # 6) QUIC block first — YouTube HTTP/3 otherwise stalls (X/Twitter still work)
              iptables -D "${'$'}CHAIN_FWD" -i "${'$'}ifc" -p udp --dport 443 -j DROP 2>/dev/null
              ensure_v4 filter "${'$'}CHAIN_FWD" -i "${'$'}ifc" -o "${'$'}TUN" -p udp --dport 443 -j DROP
              # 3) FORWARD accept SoftAP ↔ tun
              ensure_v4 filter "${'$'}CHAIN_FWD" -i "${'$'}ifc" -o "${'$'}TUN" -j ACCEPT
              ensure_v4 filter "${'$'}CHAIN_FWD" -i "${'$'}TUN" -o "${'$'}ifc" -j ACCEPT
              # 4) DNS is independently owned by RouterDnsRules.
              # 5) drop IPv6 forward for this SoftAP
              ensure_v6 "${'$'}CHAIN_FWD6" -i "${'$'}ifc" -j DROP 2>/dev/null
              ensure_v6 "${'$'}CHAIN_FWD6" -o "${'$'}ifc" -j DROP 2>/dev/null
            done

            # 2) NAT out tun0 — never wlan0/ccmni*
            ensure_v4 nat "${'$'}CHAIN_NAT" -s "${'$'}AP_CIDR" -o "${'$'}TUN" -j MASQUERADE
            ensure_v4 nat "${'$'}CHAIN_NAT" -s "${'$'}USB_CIDR" -o "${'$'}TUN" -j MASQUERADE
            for ifc in ${'$'}DOWN; do
              cidr=${'$'}(ip -4 -o addr show "${'$'}ifc" 2>/dev/null | awk '{print ${'$'}4}' | head -1)
              if [ -n "${'$'}cidr" ]; then
                net=${'$'}(echo "${'$'}cidr" | sed 's/\.[0-9]*\//.0\//')
                ensure_v4 nat "${'$'}CHAIN_NAT" -s "${'$'}net" -o "${'$'}TUN" -j MASQUERADE
              fi
            done

            # 7) MSS clamp (tun MTU often 1280)
            ensure_v4 mangle "${'$'}CHAIN_MSS" -o "${'$'}TUN" -p tcp --tcp-flags SYN,RST SYN -j TCPMSS --set-mss ${'$'}MSS

            echo "ellerel-hs: applied tun=${'$'}TUN down=${'$'}DOWN table=${'$'}TABLE"
            for ifc in ${'$'}DOWN; do
              src=${'$'}(ip -4 -o addr show "${'$'}ifc" 2>/dev/null | awk '{print ${'$'}4}' | head -1 | cut -d/ -f1)
              if [ -n "${'$'}src" ]; then
                # typical client = gateway+1; fall back to iface addr
                echo "ellerel-hs: verify ip route get 1.1.1.1 from ${'$'}src iif ${'$'}ifc"
                ip route get 1.1.1.1 from "${'$'}src" iif "${'$'}ifc" 2>/dev/null | head -3
              fi
            done
            exit 0
        """.trimIndent()
    }

    /**
     * teardown — strip ONLY artifacts this module created (ellerel_hs_* chains,
     * ip rules to TABLE_ID, table contents). NEVER flush stock tether rules.
     */
    fun teardownScript(): String = """
        # ElleRel Android hotspot-through-VPN teardown (own markers only)
        set +e
        export PATH=/system/bin:/system/xbin:/vendor/bin:/sbin:${'$'}PATH
        TABLE=$TABLE_ID
        CHAIN_FWD=$CHAIN_FWD
        CHAIN_NAT=$CHAIN_NAT
        CHAIN_PRE=$CHAIN_PRE
        CHAIN_MSS=$CHAIN_MSS
        CHAIN_FWD6=$CHAIN_FWD6
        CANDIDATES="${DOWNSTREAM_CANDIDATES.joinToString(" ")}"

        # ip rules that lookup our table (any pref / iif)
        prefs=${'$'}(ip -4 rule show 2>/dev/null | awk -v t="${'$'}TABLE" '
          index(${'$'}0, "lookup " t) {
            p=${'$'}1; gsub(":", "", p); print p
          }')
        for p in ${'$'}prefs; do
          ip rule del pref "${'$'}p" 2>/dev/null
        done
        ip route flush table "${'$'}TABLE" 2>/dev/null

        drop_jump() {
          table="${'$'}1"; parent="${'$'}2"; chain="${'$'}3"
          iptables -t "${'$'}table" -D "${'$'}parent" -j "${'$'}chain" 2>/dev/null
          iptables -t "${'$'}table" -D "${'$'}parent" -j "${'$'}chain" 2>/dev/null
          iptables -t "${'$'}table" -F "${'$'}chain" 2>/dev/null
          iptables -t "${'$'}table" -X "${'$'}chain" 2>/dev/null
        }
        drop_jump filter FORWARD "${'$'}CHAIN_FWD"
        drop_jump nat POSTROUTING "${'$'}CHAIN_NAT"
        drop_jump filter INPUT "ellerel_hs_in"
        drop_jump nat PREROUTING "${'$'}CHAIN_PRE"
        drop_jump mangle FORWARD "${'$'}CHAIN_MSS"
        drop_jump mangle POSTROUTING "${'$'}CHAIN_MSS"

        ip6tables -D FORWARD -j "${'$'}CHAIN_FWD6" 2>/dev/null
        ip6tables -D FORWARD -j "${'$'}CHAIN_FWD6" 2>/dev/null
        ip6tables -F "${'$'}CHAIN_FWD6" 2>/dev/null
        ip6tables -X "${'$'}CHAIN_FWD6" 2>/dev/null

        # restore IPv6 on SoftAP so stock tether is usable again
        for ifc in ${'$'}CANDIDATES; do
          if [ ! -f /data/adb/dawnvpn/ipv4-only.enabled ] && [ -f "/proc/sys/net/ipv6/conf/${'$'}ifc/disable_ipv6" ]; then
            echo 0 > "/proc/sys/net/ipv6/conf/${'$'}ifc/disable_ipv6" 2>/dev/null
          fi
        done

        echo "ellerel-hs: teardown done (stock tether untouched)"
        exit 0
    """.trimIndent()

    /** Minimal health probe. */
    fun checkScript(
        tun: String = DEFAULT_TUN,
        downstream: List<String> = DOWNSTREAM_CANDIDATES,
    ): String {
        // Same normalisation as applyScript. Here an empty or all-down list makes the check print
        // "no downstream" and exit 1.
        val down = downstream.filter { it.isNotBlank() }.distinct().joinToString(" ")
        // Must resolve to the same tun name that apply used, or the table and FORWARD probes below
        // fail.
        val tunIface = tun.ifBlank { DEFAULT_TUN }
        // Passes only if at least one candidate is up, the custom table has a route naming the
        // tun, and every up interface has both an iif rule to TABLE and the downstream→tun ACCEPT
        // in CHAIN_FWD. The first missing piece prints its reason and exits 1. The tun's own
        // operstate is not tested, only the route's presence. NAT, MSS and IPv6 rules are not
        // checked.
        return """
            set +e
            export PATH=/system/bin:/system/xbin:/vendor/bin:/sbin:${'$'}PATH
            TUN="$tunIface"
            TABLE=$TABLE_ID
            CHAIN_FWD=$CHAIN_FWD
            CANDIDATES="$down"
            DOWN=""
            for ifc in ${'$'}CANDIDATES; do
              [ -d "/sys/class/net/${'$'}ifc" ] || continue
              st=${'$'}(cat "/sys/class/net/${'$'}ifc/operstate" 2>/dev/null)
              if [ "${'$'}st" = "up" ] || [ "${'$'}st" = "unknown" ]; then
                DOWN="${'$'}DOWN ${'$'}ifc"
              fi
            done
            [ -n "${'$'}DOWN" ] || { echo "ellerel-hs: check no downstream"; exit 1; }
            ip route show table "${'$'}TABLE" 2>/dev/null | grep -q "dev ${'$'}TUN" \
              || { echo "ellerel-hs: check table ${'$'}TABLE not via ${'$'}TUN"; exit 1; }
            for ifc in ${'$'}DOWN; do
              ip -4 rule show 2>/dev/null | grep "iif ${'$'}ifc" | grep -q "lookup ${'$'}TABLE" \
                || { echo "ellerel-hs: check missing iif ${'$'}ifc lookup ${'$'}TABLE"; exit 1; }
              iptables -C "${'$'}CHAIN_FWD" -i "${'$'}ifc" -o "${'$'}TUN" -j ACCEPT 2>/dev/null \
                || { echo "ellerel-hs: check missing FORWARD ${'$'}ifc→${'$'}TUN"; exit 1; }
            done
            echo "ellerel-hs: check ok"
            exit 0
        """.trimIndent()
    }
}
