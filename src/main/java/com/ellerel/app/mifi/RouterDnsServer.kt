/*
 * Runs a DNS server for LAN and loopback clients over UDP and TCP, passes each query to the tunnel
 * resolver bridge, and sends back the answer or a server-failure reply. Every query goes through
 * exchangeAsync. It stores a Pending entry in a shared map under a random routerId, wraps the
 * query as a tunnel packet keyed by that id, and hands it to the scheduler and TunDnsBridge.
 * Answers come back through complete (from writeTun) or onDownlink (tunnel packets). Both look up
 * the entry by routerId and check the original DNS id before completing its future. Completing the
 * future frees the map slot, cancels the expiry and returns a capacity permit.
 */
package com.ellerel.app.mifi

import android.util.Log
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.core.SessionUiLogic
import com.ellerel.app.dns.DnsAnswerIps
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.Ipv4Dns
import com.ellerel.app.dns.RouterIpv4Dns
import com.ellerel.app.dns.TunDnsBridge
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.share.RouterSplitRouting
import com.ellerel.app.vpn.ElleRelService
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

/** DNS server for MiFi LAN clients; bridges their queries into the tunnel resolver. */
object RouterDnsServer {
    const val PORT = 18054
    const val LOOPBACK_UDP_PORT = 18055
    @Volatile private var started = false
    /**
     * Keys are routerIds drawn from 40000 to 59999; each value keeps the client's own DNS id and
     * the future its reply waits on.
     */
    private val pending = ConcurrentHashMap<Int, Pending>()
    /**
     * Caps queries in flight at 128; once all permits are taken, new queries get an immediate
     * server failure.
     */
    private val capacity = Semaphore(128)
    private val scheduler = RouterDnsScheduler()
    private val slow = RouterDnsSlowLog { name, via, ms ->
        Log.i("RouterDns", "dns_slow name=$name upstream=$via ms=$ms")
        // The journal key is the upstream up to its first colon, so "local:<server>" is recorded
        // as "local".
        ConnectionJournal.event("dns_slow", via.substringBefore(':'), JSONObject().put("name", name).put("upstream", via).put("ms", ms))
    }
    private val bridge = TunDnsBridge(
        resolvers = { RouterUpstream.dnsServers() },
        protect = { socket ->
            ElleRelService.getInstance()?.let { check(it.protect(socket)) }
            RouterUpstream.bindDns(socket)
        },
        feedTunnel = { quic -> NativeCore.feedUplink(quic) },
        writeTun = { complete(it) },
        onLocalAnswer = {
            if (ElleRelService.isRunning()) RouterSplitRouting.record(it, false) else true
        },
        onTunnelAnswer = { RouterSplitRouting.record(it, true) },
    )

    @Synchronized
    fun start() {
        if (!FeatureFlags.mifiEnabled || started) return
        started = true
        // Loops only test the flag between receives, so a blocked receive or accept keeps its
        // thread alive until traffic arrives.
        udpLoop("router-dns-udp") { DatagramSocket(PORT) }
        udpLoop("router-dns-udp-lo") {
            // Address reuse lets RouterAuthDns hold the wildcard side of this port.
            DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), LOOPBACK_UDP_PORT)) }
        }
        Thread({
            runCatching {
                ServerSocket(PORT).use { server ->
                    while (FeatureFlags.mifiEnabled) {
                        val sock = server.accept()
                        if (!DawnMiFiAuth.isLanOrLoopback(sock.inetAddress.hostAddress.orEmpty()) || !scheduler.acceptTcp {
                                sock.use {
                                    runCatching {
                                        sock.soTimeout = 5000
                                        val input = DataInputStream(sock.getInputStream())
                                        val out = DataOutputStream(sock.getOutputStream())
                                        // Serves up to 16 length-prefixed queries per connection;
                                        // a length outside 12..8192 or a 5-second timeout on read
                                        // or answer ends the connection.
                                        repeat(16) {
                                            val len = input.readUnsignedShort()
                                            if (len in 12..8192) {
                                                val query = ByteArray(len).also(input::readFully)
                                                val response = exchangeAsync(query).get(5, TimeUnit.SECONDS)
                                                out.writeShort(response.size); out.write(response); out.flush()
                                            } else return@runCatching
                                        }
                                    }
                                }
                            }) {
                            // Runs when the peer is not on the LAN or loopback, or when the
                            // scheduler refuses the connection.
                            sock.close()
                        }
                    }
                }
            }
        }, "router-dns-tcp").apply { isDaemon = true; start() }
    }

    private fun udpLoop(name: String, socket: () -> DatagramSocket) {
        Thread({
            runCatching {
                socket().use { sock ->
                    while (FeatureFlags.mifiEnabled) {
                        // A fresh packet per receive is needed because the async reply later reads
                        // this packet's address and port.
                        val pkt = DatagramPacket(ByteArray(8192), 8192)
                        sock.receive(pkt)
                        if (!DawnMiFiAuth.isLanOrLoopback(pkt.address.hostAddress.orEmpty())) continue
                        exchangeAsync(pkt.data.copyOf(pkt.length)).thenAccept { response ->
                            runCatching { sock.send(DatagramPacket(response, response.size, pkt.address, pkt.port)) }
                        }
                    }
                }
            }
        }, name).apply { isDaemon = true; start() }
    }

    private fun exchangeAsync(query: ByteArray): CompletableFuture<ByteArray> {
        if (query.size < 12) return CompletableFuture.completedFuture(fail(query))
        // A blocked query gets a ready answer and never takes a permit or a map slot.
        RouterIpv4Dns.blockedQuery(query)?.let { return CompletableFuture.completedFuture(it) }
        if (!capacity.tryAcquire()) return CompletableFuture.completedFuture(fail(query))
        val future = CompletableFuture<ByteArray>(); val started = System.nanoTime()
        // The client's id comes from the first two bytes, for example 0x12 and 0x34 give 4660.
        val pending = Pending(query[0].toInt().and(0xff) * 256 + query[1].toInt().and(0xff), future)
        var routerId = 0
        repeat(200) {
            // putIfAbsent claims an id only if it is free; after 200 collisions routerId stays 0.
            if (routerId == 0) routerId = ThreadLocalRandom.current().nextInt(40000, 60000).takeIf { RouterDnsServer.pending.putIfAbsent(it, pending) == null } ?: 0
        }
        // The permit is released by hand here because the whenComplete cleanup is not registered
        // yet.
        if (routerId == 0) { capacity.release(); return CompletableFuture.completedFuture(fail(query)) }
        val expiry = scheduler.expireAfter(4000L) { future.complete(fail(query)) }
        // This cleanup runs once for any outcome (answer, expiry, failure), so slot, timer and
        // permit cannot leak.
        future.whenComplete { _, _ ->
            RouterDnsServer.pending.remove(routerId); expiry.cancel(false); capacity.release()
            val ms = (System.nanoTime() - started) / 1_000_000
            if (ms >= 500) runCatching { slow.observe(pending.name, pending.via, ms, System.currentTimeMillis()) }
        }
        if (!scheduler.dispatchQuery {
            try {
                // If the status carries no vip, the fixed fallback address is used as the tunnel
                // source.
                val vip = SessionStatus.fromJson(NativeCore.statusJson()).vip ?: "10.254.0.2"
                val tunnelIp = InetAddress.getByName(vip).address
                if (tunnelIp.size != 4) { future.complete(fail(query)); return@dispatchQuery }
                // Wrap the query as a tunnel packet to 1.1.1.1:53 keyed by routerId.
                val fwd = Ipv4Dns.forwardPacket(Ipv4Dns.Query(0, "", 1, 1, query, tunnelIp, byteArrayOf(1, 1, 1, 1), routerId, 53), query)
                val parsed = Ipv4Dns.parseQuery(fwd)
                if (parsed == null) { future.complete(fail(query)); return@dispatchQuery }
                pending.name = parsed.name
                // The 4-second expiry may already have answered with a failure, so the bridge is
                // skipped.
                if (future.isDone) return@dispatchQuery
                when (val result = bridge.handleUplink(fwd)) {
                    is TunDnsBridge.Uplink.Answer -> { pending.via = "bridge"; complete(result.packet) }
                    TunDnsBridge.Uplink.Forward -> future.complete(fail(query))
                    // Consumed means the answer will arrive later through onDownlink or complete.
                    TunDnsBridge.Uplink.Consumed -> Unit
                }
            } catch (exception: Exception) { Log.w("RouterDns", "query failed: ${exception.javaClass.simpleName}: ${exception.message}"); future.complete(fail(query)) }
        }) future.complete(fail(query))
        // The filter is applied to every reply, failures included.
        return future.thenApply(RouterIpv4Dns::filter)
    }

    fun cancelPendingFallback() = bridge.cancelPendingFallback()

    fun onDownlink(packet: ByteArray): Boolean {
        if (!FeatureFlags.mifiEnabled || packet.size < 28) return false
        // Header length comes from the low nibble of the first byte, for example 0x45 gives 20
        // bytes. The two bytes at that offset plus 2 are the UDP destination port, used as the
        // routerId key.
        val ihl = (packet[0].toInt() and 0x0f) * 4
        val response = DnsAnswerIps.udpResponsePayload(packet) ?: return false
        val filtered = RouterIpv4Dns.filter(response)
        val id = packet[ihl + 2].toInt().and(0xff) * 256 + packet[ihl + 3].toInt().and(0xff)
        val pending = RouterDnsServer.pending[id] ?: return false
        // The DNS id inside the payload must also match, so a reply whose port matches a routerId
        // but whose id belongs to another query is ignored.
        if (filtered[0].toInt().and(0xff) * 256 + filtered[1].toInt().and(0xff) != pending.id) return false
        bridge.tunnelAnswered(packet)
        val status = SessionStatus.fromJson(NativeCore.statusJson())
        // Answers go into the offline cache only while the session counts as protected.
        if (SessionUiLogic.isProtected(status.phase, ElleRelService.isRunning(), false, status.tunnelPingState)) DnsRuntime.offlineCache.store(filtered)
        DnsRuntime.observeTunnelAnswer(filtered)
        pending.via = "tunnel"
        // If split routing rejects the answer, the client gets a server failure instead of the
        // filtered reply.
        if (RouterSplitRouting.record(filtered, true)) pending.future.complete(filtered) else pending.future.complete(fail(filtered))
        return true
    }

    private fun complete(packet: ByteArray) {
        val filtered = DnsAnswerIps.udpResponsePayload(packet) ?: return
        val start = (packet[0].toInt() and 0x0f) * 4
        val id = packet[start + 2].toInt().and(0xff) * 256 + packet[start + 3].toInt().and(0xff)
        pending[id]?.takeIf { it.id == filtered[0].toInt().and(0xff) * 256 + filtered[1].toInt().and(0xff) }?.also {
            // A via still at its "failed" default means the bridge or tunnel paths did not claim
            // the answer, so it is labelled with the first local resolver.
            if (it.via == "failed") it.via = "local:${RouterUpstream.dnsServers().firstOrNull() ?: "?"}"
            it.future.complete(filtered)
        }
    }

    /**
     * Builds a server-failure reply from the query: the QR bit is set, RCODE becomes 2 while the
     * upper flag nibble is kept, and bytes 6 to 11 (answer, authority and additional counts) are
     * zeroed, so only the question remains.
     */
    private fun fail(query: ByteArray) = query.copyOf().also { out ->
        if (out.size >= 12) { out[2] = (out[2].toInt() or 0x80).toByte(); out[3] = ((out[3].toInt() and 0xf0) or 2).toByte(); for (i in 6 until 12) out[i] = 0 }
    }

    /**
     * name and via are written by dispatch and answer threads and read in the completion handler,
     * so both are volatile.
     */
    private class Pending(val id: Int, val future: CompletableFuture<ByteArray>) { @Volatile var name = ""; @Volatile var via = "failed" }
}
