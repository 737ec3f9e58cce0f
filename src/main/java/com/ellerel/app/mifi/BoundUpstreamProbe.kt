/*
 * Checks whether a specific Android network can reach DNS and a VPN server, sending every probe
 * through sockets bound to that network and excluded from the VPN tunnel via ElleRelService
 * protect. dns tests candidate resolvers. addresses resolves a host by sending its own A query to
 * the network's IPv4 DNS servers. server feeds those addresses into TCP connect attempts. Sample
 * records one result and renders it as JSON. The probes rely on the ElleRelApp and ElleRelService
 * instances when they exist.
 */
package com.ellerel.app.mifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import com.ellerel.app.ElleRelApp
import com.ellerel.app.dns.DnsAnswerIps
import com.ellerel.app.dns.DnsSelfTest
import com.ellerel.app.dns.LocalDnsQuery
import com.ellerel.app.dns.LocalDnsSelection
import com.ellerel.app.net.LearnedDns
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.vpn.ElleRelService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import org.json.JSONObject

object BoundUpstreamProbe {
    /**
     * at, dnsAt and serverAt are SystemClock.elapsedRealtime milliseconds. dnsAt defaults to at
     * when DNS was checked in the same pass.
     */
    data class Sample(
        val handle: Long,
        val internet: UpstreamPolicy.Health,
        val dns: Boolean,
        val server: Boolean?,
        val at: Long,
        val portal: String? = null,
        val serverAt: Long? = null,
        val dnsAt: Long = at,
        val httpStatus: Int? = null,
        val httpsStatus: Int? = null,
    ) {
        /**
         * Ages are whole seconds, truncated and clamped at zero, so a sample taken 3500 ms ago
         * reports 3. A null server shows as vpn_off only when the caller says the VPN is idle.
         */
        fun json(vpnIdle: Boolean = false): JSONObject = JSONObject()
            .put("network_handle", handle)
            .put("internet", internet.name.lowercase())
            .put("dns", if (dns) "reachable" else "unreachable")
            .put("vpn_server", when (server) {
                true -> "reachable"
                false -> "unreachable"
                null -> if (vpnIdle) "vpn_off" else "not_checked"
            })
            .put("http_status", httpStatus ?: JSONObject.NULL)
            .put("https_status", httpsStatus ?: JSONObject.NULL)
            .put("dns_age_seconds", ((SystemClock.elapsedRealtime() - dnsAt) / 1000).coerceAtLeast(0))
            .put("vpn_server_age_seconds", serverAt?.let { ((SystemClock.elapsedRealtime() - it) / 1000).coerceAtLeast(0) } ?: JSONObject.NULL)
            .put("age_seconds", ((SystemClock.elapsedRealtime() - at) / 1000).coerceAtLeast(0))
    }

    /**
     * Returns null when there is no candidate to test, so "nothing to check" stays distinct from
     * failure. any stops at the first resolver that answers.
     */
    fun dns(network: Network, link: LinkProperties?, timeoutMs: Int = 1500): Boolean? {
        val ipv4 = link?.dnsServers.orEmpty().filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }
        // Only IPv4 link servers are merged with the learned ones, and the country from
        // SplitRuntime shapes the order. The list is then cut to MAX_DNS_CANDIDATES.
        val servers = LocalDnsSelection.candidates(ipv4, learnedFor(network).mapNotNull { it.hostAddress }, SplitRuntime.country)
            .take(MAX_DNS_CANDIDATES)
        if (servers.isEmpty()) return null
        return servers.any {
            DnsSelfTest.probeLocal(
                it,
                network,
                timeoutMs = timeoutMs,
            )
        }
    }

    /**
     * Networks without the cellular transport, including ones whose capabilities are null, use the
     * WIFI list. Any exception, such as an unparsable learned entry, yields an empty list.
     */
    private fun learnedFor(network: Network): List<InetAddress> = runCatching {
        val app = ElleRelApp.instance ?: return emptyList()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = manager.getNetworkCapabilities(network)
        val kind = if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
            LearnedDns.Kind.CELLULAR
        } else {
            LearnedDns.Kind.WIFI
        }
        LearnedDns.get(app).servers(kind).map { server -> InetAddress.getByName(server) }
    }.getOrDefault(emptyList())

    // Parses only literal IPv4/IPv6 addresses so that no system DNS lookup is triggered.
    private fun numericAddress(host: String): InetAddress? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (InetAddresses.isNumericAddress(host)) InetAddresses.parseNumericAddress(host) else null
    } else {
        val ipv4 = Regex("""\d{1,3}(?:\.\d{1,3}){3}""").matches(host) &&
            host.split('.').all { part -> part.toInt() in 0..255 }
        val ipv6 = host.contains(':') && host.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' }
        if (!ipv4 && !ipv6) null else runCatching { InetAddress.getByName(host) }.getOrNull()
    }

    fun addresses(network: Network, host: String): List<InetAddress> {
        // A literal host returns at once with no network I/O.
        numericAddress(host)?.let { return listOf(it) }
        val app = ElleRelApp.instance ?: return emptyList()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the first two IPv4 resolvers of this network are tried.
        val servers = manager.getLinkProperties(network)?.dnsServers
            .orEmpty()
            .filterIsInstance<Inet4Address>()
            .take(2)
        // One random 16-bit query id is shared by both servers. The response check below compares
        // the first two bytes against it.
        val query = LocalDnsQuery.queryA(host, SecureRandom().nextInt(65536))
        for (server in servers) {
            val resolved = runCatching {
                DatagramSocket(null).use { socket ->
                    socket.reuseAddress = false
                    // A false from protect throws, and runCatching turns that into an empty
                    // result, so the next server is tried. Without a service instance the probe
                    // proceeds unprotected.
                    check(ElleRelService.instance?.protect(socket) != false)
                    network.bindSocket(socket)
                    socket.connect(InetSocketAddress(server, 53))
                    // The timeout is set before receive, so a silent server costs at most about
                    // one second.
                    socket.soTimeout = 1_000
                    socket.send(DatagramPacket(query, query.size))
                    val responseBuffer = DatagramPacket(ByteArray(4096), 4096)
                    socket.receive(responseBuffer)
                    val response = responseBuffer.data.copyOf(responseBuffer.length)
                    // Accept only a full header with our query id and the truncation flag cleared.
                    if (
                        response.size >= 12 &&
                        response[0] == query[0] &&
                        response[1] == query[1] &&
                        response[2].toInt() and 0x02 == 0
                    ) {
                        // Answer entries that are not numeric literals are dropped.
                        DnsAnswerIps.parse(response).mapNotNull { numericAddress(it.ip) }
                    } else {
                        emptyList()
                    }
                }
            }.getOrDefault(emptyList())
            // The first server that yields any address wins, and later servers are skipped.
            if (resolved.isNotEmpty()) return resolved
        }
        return emptyList()
    }

    /**
     * True if either of the first two resolved addresses accepts a TCP connection within 1.5 s.
     * Per-address failures count as false, and the outer runCatching covers errors from addresses
     * itself.
     */
    fun server(network: Network, host: String, port: Int): Boolean = runCatching {
        addresses(network, host).take(2).any { address ->
            runCatching {
                Socket().use { socket ->
                    socket.reuseAddress = false
                    check(ElleRelService.instance?.protect(socket) != false) { "TCP probe protection failed" }
                    network.bindSocket(socket)
                    socket.connect(InetSocketAddress(address, port), 1_500)
                    true
                }
            }.getOrDefault(false)
        }
    }.getOrDefault(false)

    /**
     * Caps how many resolvers dns probes. Each one can block for up to its timeout.
     */
    private const val MAX_DNS_CANDIDATES = 4
}
