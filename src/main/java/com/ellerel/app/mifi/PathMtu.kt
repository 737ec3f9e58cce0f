/*
 * Finds the largest packet size that passes unfragmented to one of up to three IPv4 targets, and
 * turns it into rules that clamp TCP MSS. The output of probeScript is read by parse. The parsed
 * MTU goes through mss into rules. Calling rules with nulls only creates, hooks and flushes the
 * chain.
 */
package com.ellerel.app.mifi

/**
 * PMTU: tim nhi phan MTU lon nhat khong phan manh bang ping -M do qua -I iface.
 *
 * TCP MSS = path-MTU tru IP/TCP overhead (IPv4/TCP: MTU-40); rules clamp SYN trong
 * FORWARD qua chain rieng. TCP_MTU_PROBING bat tcp_mtu_probing cua kernel.
 */
object PathMtu {
    /**
     * LOW and HIGH bound both searches, and parse rejects any MTU outside them.
     */
    const val LOW=1280; const val HIGH=1500; const val TCP_V4_OVERHEAD=40
    const val CHAIN="dawn_mss_fwd"
    // MTU lon nhat m trong [lo,hi] ma fits(m); null neu fits(lo) sai.
    fun search(lo:Int=LOW,hi:Int=HIGH,fits:(Int)->Boolean):Int?{var a=lo;var b=hi;if(!fits(a))return null;while(a<b){val m=(a + b + 1) / 2;if(fits(m))a=m else b=m-1};return a}
    private val IFACE=Regex("^[A-Za-z0-9_.-]{1,15}\$"); private val IPV4=Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\$")
    fun validIface(s:String):Boolean=s matches IFACE; fun validIpv4(s:String):Boolean{val m=IPV4.matchEntire(s)?:return false;return m.groupValues.drop(1).all{it.toInt()in 0..255}}
    /**
     * For example, an MTU of 1500 gives an MSS of 1460.
     */
    fun mss(pathMtu:Int)=pathMtu-TCP_V4_OVERHEAD
    /**
     * The ping payload is size minus 28 bytes of IP and ICMP headers. Targets are tried in order,
     * and the script exits after the first one that passes at LOW. Bad or missing input throws.
     */
    fun probeScript(iface:String,targets:List<String>):String{require(validIface(iface));val t=targets.filter(::validIpv4).distinct().take(3);require(t.isNotEmpty());return """
            fits() { ping -c1 -W1 -M do -s $(( $1 - 28 )) -I $iface ${'$'}2 >/dev/null 2>&1; }
            for t in ${t.joinToString(" ")}; do
              fits $LOW ${'$'}t || continue
              lo=$LOW; hi=$HIGH
              while [ ${'$'}lo -lt ${'$'}hi ]; do m=$(( (lo + hi + 1) / 2 )); if fits ${'$'}m ${'$'}t; then lo=${'$'}m; else hi=$(( m - 1 )); fi; done
              echo "PMTU ${'$'}lo ${'$'}t"; exit 0
            done
            echo "PMTU none"
        """.trimIndent().plus("\n")}
    data class Probe(val mtu:Int?,val target:String?)
    /**
     * "PMTU none" or an out-of-range number gives a null MTU and drops the target.
     */
    fun parse(output:String):Probe{val l=output.lineSequence().map(String::trim).lastOrNull{it.startsWith("PMTU ")}?:return Probe(null,null);val p=l.split(' ');val m=p.getOrNull(1)?.toIntOrNull()?.takeIf{it in LOW..HIGH};return Probe(m,if(m!=null)p.getOrNull(2)else null)}
    /**
     * Flushing makes repeat calls replace rules rather than stack them. Only SYNs carrying an MSS
     * above mss are lowered, in both directions.
     */
    fun rules(iface:String?,mss:Int?):String{if(iface==null||mss==null)return "iptables -w 5 -t mangle -N $CHAIN 2>/dev/null || true\niptables -w 5 -t mangle -C FORWARD -j $CHAIN 2>/dev/null || iptables -w 5 -t mangle -I FORWARD 1 -j $CHAIN\niptables -w 5 -t mangle -F $CHAIN\n";require(validIface(iface)&&mss in 536..HIGH-TCP_V4_OVERHEAD);return "iptables -w 5 -t mangle -N $CHAIN 2>/dev/null || true\niptables -w 5 -t mangle -C FORWARD -j $CHAIN 2>/dev/null || iptables -w 5 -t mangle -I FORWARD 1 -j $CHAIN\niptables -w 5 -t mangle -F $CHAIN\n"+listOf("-o","-i").joinToString(""){"iptables -w 5 -t mangle -A $CHAIN $it $iface -p tcp --tcp-flags SYN SYN -m tcpmss --mss ${mss+1}:65535 -j TCPMSS --set-mss $mss\n"}}
    /**
     * If sysctl fails, the value is written straight to /proc.
     */
    const val TCP_MTU_PROBING="sysctl -w net.ipv4.tcp_mtu_probing=1 >/dev/null 2>&1 || echo 1 > /proc/sys/net/ipv4/tcp_mtu_probing\n"
}
