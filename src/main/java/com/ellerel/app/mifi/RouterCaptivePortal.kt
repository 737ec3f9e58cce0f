/*
 * Runs a captive portal for clients on the hotspot LAN. An HTTP listener answers connectivity
 * probes with a success reply, or with a 302 to the gateway's account or upstream-auth page. A UDP
 * listener answers DNS queries through CaptiveDns with the gateway address. A task re-applies root
 * rules every ten seconds. All three read live state through the page and enabled lambdas and
 * RouterUpstream.waiting, so they switch between redirecting and passing through without a
 * restart, while applied and failure feed status.
 */
package com.ellerel.app.mifi

import android.content.Context
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.share.RootShell
import com.ellerel.app.share.VpnShareScript
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceIn
import org.json.JSONObject

class RouterCaptivePortal(
  private val context: Context,
  private val page: () -> RouterAccountGate.Page,
  private val enabled: () -> Boolean,
) {
  @Volatile private var applied = false
  @Volatile private var failure = ""
  /**
   * Two core threads, four at most, and a 16-slot queue; once all are busy and the queue is full,
   * execute throws and the accept loop closes that client.
   */
  private val workers =
    ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, ArrayBlockingQueue(16))


  fun status(): JSONObject =
    JSONObject()
      .put("enabled", enabled())
      .put("applied", applied)
      .put("required_action", page().name.lowercase())
      .put("error", failure)

  fun start() {
    if (!FeatureFlags.mifiEnabled) return
    Executors.newSingleThreadExecutor().execute {
      try {
        ServerSocket(DawnMiFi.CAPTIVE_PORT).use { server ->
          while (FeatureFlags.mifiEnabled) {
            val client = server.accept()
            try {
              // use closes the client socket after serve returns, so each connection carries
              // exactly one response.
              workers.execute { client.use(::serve) }
            } catch (_: Exception) {
              client.close()
            }
          }
        }
      } catch (_: Exception) { failure = "captive_http_unavailable" }
    }
    Executors.newSingleThreadExecutor().execute {
      try {
        DatagramSocket(DawnMiFi.CAPTIVE_DNS_PORT).use { socket ->
          val buffer = ByteArray(2048)
          while (FeatureFlags.mifiEnabled) {
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // DNS queries are answered only while redirecting: either upstream is waiting, or the
            // gate is enabled and the page is not Ready; otherwise the query gets no reply at all.
            if (!RouterUpstream.waiting && (!enabled() || page() == RouterAccountGate.Page.Ready)) continue
            if (!DawnMiFiAuth.isLanOrLoopback(packet.address.hostAddress.orEmpty())) continue
            // copyOf trims the reused buffer to the received length; a null answer means the query
            // is skipped.
            val answer = CaptiveDns.answer(buffer.copyOf(packet.length), gateway(packet.address)) ?: continue
            socket.send(DatagramPacket(answer, answer.size, packet.address, packet.port))
          }
        }
      } catch (_: Exception) { failure = "captive_dns_unavailable" }
    }
    Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay({
      try {
        // Mirrors the redirect condition, except that a waiting upstream turns the rules off
        // instead of on.
        val target = FeatureFlags.mifiEnabled &&
          !RouterUpstream.waiting &&
          (enabled() && page() != RouterAccountGate.Page.Ready)
        if (!RootShell.probe().rooted) { failure = "root_required"; return@scheduleWithFixedDelay }
        val result = RootShell.exec(CaptiveRules.script(target), 8000)
        // applied is true only when rules were requested and the script succeeded, so a successful
        // removal leaves it false.
        applied = target && result.ok
        failure = if (result.ok) "" else "captive_rules_failed"
      } catch (_: Exception) { failure = "captive_rules_failed" }
    }, 1, 10, TimeUnit.SECONDS)
  }

  private fun serve(socket: Socket) {
    try {
      socket.soTimeout = 3000
      val request = DawnMiFiCodec.read(socket.getInputStream(), socket.inetAddress.hostAddress.orEmpty())
      if (!FeatureFlags.mifiEnabled || !DawnMiFiAuth.isLanOrLoopback(request.remoteHost)) return
      val current = page()
      val redirect = RouterUpstream.waiting || (enabled() && current != RouterAccountGate.Page.Ready)
      var body = if (redirect) ""
        else if (request.path.contains("hotspot-detect")) "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>"
        else "Microsoft Connect Test"
      // Without a redirect, /generate_204 gets 204 with no body, hotspot-detect gets 200 with the
      // Success page, and any other path gets 200 with the plain text.
      val status = if (redirect) "302 Found" else if (request.path.contains("generate_204")) "204 No Content" else "200 OK"
      if (status.startsWith("204")) body = ""
      // Targets the gateway address on the client's subnet at DawnMiFi.PORT.
      val location = if (redirect) "Location: http://${gateway(socket.inetAddress).hostAddress}:${DawnMiFi.PORT}${if (RouterUpstream.waiting) "/upstream/auth" else current.path}\r\n" else ""
      socket.getOutputStream().write(
        ("HTTP/1.1 $status\r\n${location}Cache-Control: no-store\r\nContent-Type: text/html\r\nContent-Length: ${body.toByteArray().size}\r\nConnection: close\r\n\r\n$body").toByteArray()
      )
    } catch (_: Exception) {}
  }

  // Picks the downstream IPv4 address on the client's subnet, falling back to any downstream address, then loopback.
  private fun gateway(client: InetAddress): InetAddress {
    // Only IPv4 addresses on interfaces named in DOWNSTREAM_CANDIDATES count; a null enumeration
    // becomes an empty list.
    val candidates = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
      .filter { it.name in VpnShareScript.DOWNSTREAM_CANDIDATES }
      .flatMap { it.interfaceAddresses }
      .filter { it.address is Inet4Address }
    return candidates.firstOrNull { item ->
      val mask = -1 shl (32 - item.networkPrefixLength.toInt().coerceIn(1, 32))
      client.address.size == 4 && item.address.address.addressToInt() and mask ==
        client.address.addressToInt() and mask
    }?.address ?: candidates.firstOrNull()?.address ?: InetAddress.getByName("127.0.0.1")
  }

  /**
   * Big-endian fold of the address bytes; masking with 0xFF stops bytes above 127 from
   * sign-extending.
   */
  private fun ByteArray.addressToInt(): Int = fold(0) { acc, byte ->
    (acc shl 8) or (byte.toInt() and 0xFF)
  }
}
