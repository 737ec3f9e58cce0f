/*
 * Answers DNS queries from LAN clients on UDP and TCP by forwarding each one through the network
 * that RouterUpstream.authNetwork picks for the client's address. Two daemon listener threads hand
 * every query to one shared, bounded worker pool, and each worker calls exchange and writes back
 * whatever it returns. exchange drops messages that are not queries, answers blocked names
 * locally, and otherwise tries that network's IPv4 DNS servers in turn. The first valid reply goes
 * through RouterIpv4Dns.filter, and a synthesized SERVFAIL is returned when no server answers.
 */
package com.ellerel.app.mifi

import android.content.Context
import android.net.ConnectivityManager
import com.ellerel.app.dns.RouterIpv4Dns
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** DNS relay on port 18055 (UDP and TCP) that resolves captive-portal auth clients' queries via the auth network's IPv4 servers. */
object RouterAuthDns {
    /**
     * Guarded by the synchronized start, so each listener thread is created at most once per
     * process; the flag is never reset.
     */
    private var started = false

    /**
     * Two core threads and up to four, with extra threads ending after 30 idle seconds and at most
     * 16 queued tasks; once all are in use, execute throws and the runCatching around each call
     * absorbs it.
     */
    private val workers = ThreadPoolExecutor(
        2, 4, 30, TimeUnit.SECONDS, ArrayBlockingQueue(16),
    )

    @Synchronized
    fun start(context: Context) {
        if (started) return
        started = true
        Thread({
            runCatching {
                // Shares UDP 18055 with RouterDnsServer's 127.0.0.1 listener: the kernel hands
                // loopback queries to that more specific socket and LAN queries to this one.
                DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(18055)) }.use { socket ->
                    while (true) {
                        // A fresh packet per loop lets the worker task capture this sender's
                        // address and port without a later receive overwriting them.
                        val pkt = DatagramPacket(ByteArray(4096), 4096)
                        socket.receive(pkt)
                        // Trims the buffer to the received length, because exchange uses
                        // query.size both for forwarding and for the SERVFAIL copy.
                        val query = pkt.data.copyOf(pkt.length)
                        runCatching {
                            workers.execute {
                                val clientIp = pkt.address.hostAddress ?: ""
                                val resp = exchange(context, clientIp, query, tcpFallback = false)
                                if (resp != null) {
                                    // Send failures are ignored and the client gets no answer.
                                    runCatching {
                                        socket.send(
                                            DatagramPacket(resp, resp.size, pkt.address, pkt.port),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, "auth-dns-udp").apply { isDaemon = true }.start()
        Thread({
            runCatching {
                ServerSocket(18055).use { server ->
                    while (true) {
                        val sock = server.accept()
                        runCatching {
                            workers.execute {
                                sock.use { s ->
                                    runCatching {
                                        // The 4-second read timeout ends the wait on a client that
                                        // sends nothing.
                                        s.soTimeout = 4000
                                        val input = DataInputStream(s.getInputStream())
                                        val output = DataOutputStream(s.getOutputStream())
                                        // DNS over TCP prefixes each message with a two-byte
                                        // length; anything outside 12 (header size) to 4096 gets
                                        // no reply and the connection is closed.
                                        val len = input.readUnsignedShort()
                                        if (len !in 12..4096) {
                                            // Leaves only the inner runCatching, so sock.use still
                                            // closes the socket.
                                            return@runCatching
                                        }
                                        val query = ByteArray(len)
                                        input.readFully(query)
                                        val clientIp = s.inetAddress.hostAddress ?: ""
                                        // Only one query is handled per connection, and the socket
                                        // closes after the reply.
                                        val resp = exchange(context, clientIp, query, tcpFallback = true)
                                        if (resp != null) {
                                            output.writeShort(resp.size)
                                            output.write(resp)
                                        }
                                    }
                                }
                            }
                        }.onFailure {
                            // Runs only when execute itself throws, e.g. on rejection, because the
                            // task that would have closed the socket never runs.
                            sock.close()
                        }
                    }
                }
            }
        }, "auth-dns-tcp").apply { isDaemon = true }.start()
    }

    private fun exchange(
        context: Context,
        clientIp: String,
        query: ByteArray,
        tcpFallback: Boolean,
    ): ByteArray? {
        // A message shorter than the 12-byte header, or with the QR bit (0x80 of byte 2) set, gets
        // null and so no reply at all.
        if (query.size < 12 || (query[2].toInt() and 0x80) != 0) {
            return null
        }
        // Clients without an auth network also get no reply rather than SERVFAIL.
        val network = RouterUpstream.authNetwork(clientIp) ?: return null
        // A blocked answer is returned as is and skips filter.
        RouterIpv4Dns.blockedQuery(query)?.let { return it }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only IPv4 server addresses are kept; with none, the loop is skipped and SERVFAIL is
        // returned.
        val servers = cm.getLinkProperties(network)?.dnsServers
            ?.mapNotNull { it as? Inet4Address }
            .orEmpty()
        for (server in servers) {
            // TCP clients are forwarded only over TCP, with no UDP attempt.
            if (tcpFallback) {
                val tcp = runCatching {
                    // Binding to the network before connecting sends the traffic over it instead
                    // of the default network.
                    Socket().use { socket ->
                        network.bindSocket(socket)
                        socket.soTimeout = 2000
                        socket.connect(InetSocketAddress(server, 53), 2000)
                        val out = DataOutputStream(socket.getOutputStream())
                        val input = DataInputStream(socket.getInputStream())
                        out.writeShort(query.size)
                        out.write(query)
                        out.flush()
                        val len = input.readUnsignedShort()
                        if (len !in 12..65535) {
                            return@use null
                        }
                        val resp = ByteArray(len)
                        input.readFully(resp)
                        // The reply must carry the query's ID in bytes 0–1 and have QR set;
                        // otherwise the next server is tried.
                        if (resp[0] != query[0] || resp[1] != query[1] || (resp[2].toInt() and 0x80) == 0) {
                            return@use null
                        }
                        resp
                    }
                }.getOrNull()
                if (tcp != null) {
                    return RouterIpv4Dns.filter(tcp)
                }
                continue
            }
            val udp = runCatching {
                DatagramSocket().use { socket ->
                    network.bindSocket(socket)
                    socket.soTimeout = 2000
                    // Connecting limits received datagrams to that server and port.
                    socket.connect(server, 53)
                    socket.send(DatagramPacket(query, query.size))
                    val pkt = DatagramPacket(ByteArray(4096), 4096)
                    socket.receive(pkt)
                    val resp = pkt.data.copyOf(pkt.length)
                    if (resp.size < 12 || resp[0] != query[0] || resp[1] != query[1] || (resp[2].toInt() and 0x80) == 0) {
                        return@use null
                    }
                    resp
                }
            }.getOrNull()
            if (udp != null) {
                return RouterIpv4Dns.filter(udp)
            }
        }
        return servfail(query)
    }

    /** Turns the query into a SERVFAIL response with all section counts cleared. */
    private fun servfail(query: ByteArray): ByteArray {
        // The copy keeps the ID, the question bytes and QDCOUNT in bytes 4–5; for example, flag
        // byte 3 of 0x00 becomes 0x02, RCODE 2, while its upper nibble stays unchanged.
        val out = query.copyOf()
        out[2] = (out[2].toInt() or 0x80).toByte()
        out[3] = ((out[3].toInt() and 0xf0) or 0x02).toByte()
        // Bytes 6–11 hold the answer, authority and additional record counts.
        for (i in 6..11) {
            out[i] = 0
        }
        return out
    }
}
