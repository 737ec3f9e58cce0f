/*
 * Sends one HTTP/1.1 GET over a chosen Android Network to an http or https URL and returns the
 * status code with a checked Location value, or two nulls on any failure. request resolves the
 * host, protects and binds a plain socket, wraps it in TLS with hostname checking for https, then
 * reads the reply byte by byte until the header block ends and hands it to parseHeaders. One
 * deadline, 3.5 seconds from the start, limits connect, handshake and every read through
 * remainingMs. Any exception is caught by runCatching and becomes a null pair.
 */
package com.ellerel.app.mifi

import android.net.Network
import android.os.SystemClock
import com.ellerel.app.vpn.ElleRelService
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object UpstreamHttpProbe {
    fun request(network: Network, url: String): Pair<Int?, String?> = runCatching {
        val uri = URI(url)
        val tls = uri.scheme == "https"
        require(uri.scheme in setOf("http", "https") && uri.host != null && uri.userInfo == null)
        // Only the first resolved address is tried, and no address returns a null pair without
        // opening a socket.
        val address = BoundUpstreamProbe.addresses(network, uri.host).firstOrNull() ?: return null to null
        val deadlineMs = SystemClock.elapsedRealtime() + 3500L
        Socket().use { raw ->
            raw.reuseAddress = false
            // Keep the probe outside the tunnel while the VPN service is running.
            check(ElleRelService.instance?.protect(raw) != false)
            network.bindSocket(raw)
            // URI.port is -1 when the URL has none, so the port falls back to 443 or 80.
            raw.connect(InetSocketAddress(address, uri.port.takeIf { it > 0 } ?: if (tls) 443 else 80), remainingMs(deadlineMs))
            raw.soTimeout = remainingMs(deadlineMs)
            // autoClose is true, so closing the TLS socket also closes the bound raw socket.
            val socket: Socket = if (tls) {
                (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, uri.host, uri.port.takeIf { it > 0 } ?: 443, true)
                    .also { tlsSocket ->
                        (tlsSocket as SSLSocket).soTimeout = remainingMs(deadlineMs)
                        // Setting the algorithm to HTTPS makes the handshake check the certificate
                        // against uri.host, not just the chain.
                        val endpoint = tlsSocket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                        tlsSocket.sslParameters = endpoint
                        tlsSocket.startHandshake()
                    }
            } else raw
            socket.use { connected ->
                val path = uri.rawPath.ifEmpty { "/" } + uri.rawQuery?.let { "?$it" }.orEmpty()
                // Connection: close asks the server to end the stream after replying.
                connected.getOutputStream().write("GET $path HTTP/1.1\r\nHost: ${uri.host}\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
                val input = connected.getInputStream()
                val reply = StringBuilder()
                // Reading stops at 8192 characters or at the deadline, and either case falls
                // through to a null pair.
                while (reply.length < 8192 && SystemClock.elapsedRealtime() < deadlineMs) {
                    // The timeout is reset before each read so a single blocking read cannot
                    // outlast the shared deadline.
                    connected.soTimeout = remainingMs(deadlineMs)
                    val next = input.read()
                    if (next < 0) break
                    reply.append(next.toChar())
                    // Returns out of request as soon as the blank line ends the headers, so the
                    // body is never read.
                    if (reply.endsWith("\r\n\r\n")) return parseHeaders(reply.toString())
                }
                null to null
            }
        }
    }.getOrElse { null to null }

    fun parseHeaders(text: String): Pair<Int?, String?> {
        val lines = text.split("\r\n")
        val code = """^HTTP/1\.[01] ([0-9]{3})(?: .*)?$""".toRegex().matchEntire(lines.firstOrNull().orEmpty())
            ?.groupValues?.get(1)?.toIntOrNull() ?: return null to null
        // The name is matched without case, and substringAfter keeps the colons inside the URL.
        val location = lines.drop(1).firstOrNull { it.substringBefore(':').equals("Location", ignoreCase = true) }
            ?.substringAfter(':')?.trim()
        return code to UpstreamPolicy.portalUrl(location)
    }

    /**
     * The floor of 1 ms matters because a socket timeout of 0 would mean waiting forever.
     */
    private fun remainingMs(deadlineMs: Long): Int =
        (deadlineMs - SystemClock.elapsedRealtime()).coerceAtLeast(1L).toInt()
}
