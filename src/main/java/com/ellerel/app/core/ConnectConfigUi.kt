/*
 * Holds the connection settings chosen in the UI and turns them into the JSON config string the
 * tunnel reads. toJson first normalizes the input. A blank host or SNI falls back to the
 * DefaultServers values, and a blank pin does too. A port of 0 becomes 443, and the protocol
 * string is reduced to "quic", "tls13" or "tls12" by vpnProtocolNormalized. Options tied to a
 * transport are then gated on that result: TLS-only fields are dropped or forced off under QUIC,
 * and cover H3 is zeroed under TLS.
 */
package com.ellerel.app.core

import com.ellerel.app.data.DefaultServers
import com.ellerel.app.dns.TunnelDnsCacheFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection settings from the UI, serialized by [toJson] into the tunnel's config JSON.
 */
data class ConnectConfigUi(
    val username: String,
    val password: String,
    val host: String = DefaultServers.defaultHost(),
    val port: Int = 443,
    val pin: String = DefaultServers.defaultPin(),
    val sni: String = DefaultServers.defaultSni(),
    val deviceId: String,
    val clientVersion: String = "1.1.46",
    val refreshSecs: Long = 0L,
    val coverH3Secs: Long = 45L,
    val idleSleepSecs: Long = 120L,
    val dropMulticast: Boolean = true,
    val dropDiscovery: Boolean = true,
    val dropPrivate: Boolean = true,
    val dropLinkLocal: Boolean = true,
    val insecure: Boolean = false,
    val preferStream: Boolean = true,
    val fec: Boolean = false,
    val fecVersion: String = "off",
    val bbrLike: Boolean = false,
    /** `"Fresh"` (default) or `"HotHandoff"` — see [SESSION_INTENT_FRESH] / [SESSION_INTENT_HOT_HANDOFF]. */
    val sessionIntent: String = SESSION_INTENT_FRESH,
    /** `"quic"` (default), `"tls13"` or `"tls12"`; `"tls"`, `"tls1.3"` and `"tls1.2"` are accepted as aliases. */
    val vpnProtocol: String = "quic",
    val tlsTcpMultipath: Boolean = true,
    val tlsChHelloB64: String = "",
    val tlsChRand: Boolean = false,
    /** Addresses bypassed from the tunnel; the server host is always added first. */
    val routeBypass: List<String> = emptyList(),
    val splitMode: Boolean = false,
    /** Path used for DNS cache persistence. */
    val dnsCachePath: String = TunnelDnsCacheFile.path,
) {
    /**
     * Accepts the same five spellings that vpnProtocolNormalized maps to a TLS value, so the two
     * agree. For example, " TLS1.2 " is trimmed and lowercased to "tls1.2" and returns true.
     */
    fun isTlsTransport(): Boolean {
        val p = vpnProtocol.trim().lowercase()
        return p == "tls13" || p == "tls12" || p == "tls" || p == "tls1.3" || p == "tls1.2"
    }

    fun toJson(): String {
        val h = host.trim().ifEmpty { DefaultServers.defaultHost() }
        // Only zero is replaced. Every other value, including a negative one, passes through
        // unchanged.
        val p = if (port == 0) 443 else port
        val pi = pin.trim()
        val s = sni.trim().ifEmpty { DefaultServers.defaultSni() }
        val filter = JSONObject()
            .put("drop_multicast", dropMulticast)
            .put("drop_discovery", dropDiscovery)
            .put("drop_private", dropPrivate)
            .put("drop_link_local", dropLinkLocal)
        val pinEffective = pi.ifEmpty { DefaultServers.defaultPin() }
        // insecure is sent as true only when no pin is left after the default fallback. So
        // whenever defaultPin() returns a non-empty value, the UI's insecure flag has no effect.
        val allowInsecureOut = insecure && pinEffective.isEmpty()
        val proto = vpnProtocolNormalized()
        val tls = proto == "tls13" || proto == "tls12"
        // Cover H3 traffic only applies to the QUIC transport.
        val coverH3 = if (tls) 0L else coverH3Secs
        val routeBypassOut = LinkedHashSet<String>()
        h.takeIf { it.isNotEmpty() }?.let { routeBypassOut.add(it) }
        routeBypass.forEach { x ->
            val t = x.trim()
            if (t.isNotEmpty()) routeBypassOut.add(t)
        }
        val o = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("server", JSONObject().put("host", h).put("port", p).put("pin", pinEffective).put("sni", s))
            .put("device_id", deviceId)
            .put("client_version", clientVersion)
            .put("refresh_secs", refreshSecs)
            .put("cover_h3_secs", coverH3)
            .put("fec", fec)
            .put("prefer_stream", preferStream)
            .put("bbr_like", bbrLike)
            .put("session_intent", sessionIntent.ifBlank { SESSION_INTENT_FRESH })
            .put("idle_sleep_secs", idleSleepSecs)
            .put("filter", filter)
            .put("route_mode", "full")
            .put("split_mode", splitMode)
            .put("insecure", allowInsecureOut)
            .put("vpn_protocol", proto)
            .put("tls_tcp_multipath", tlsTcpMultipath)
            .put("tls_ch_rand", if (tls && tlsChRand) true else false)
            .put("route_bypass", JSONArray(routeBypassOut.toList()))
            .put("dns_cache", TunnelDnsCacheFile.settingsJson(dnsCachePath))
        // The fec_version key is left out entirely when its trimmed value is empty.
        fecVersion.trim().takeIf { it.isNotEmpty() }?.let { o.put("fec_version", it) }
        // The ClientHello value is added only for TLS transports, and it is stored trimmed.
        if (tls && tlsChHelloB64.trim().isNotEmpty()) {
            o.put("tls_ch_hello_b64", tlsChHelloB64.trim())
        }
        return o.toString()
    }

    /**
     * Any unrecognized value falls to "quic". For example, "tls1.1" does not match a TLS case and
     * maps to "quic".
     */
    private fun vpnProtocolNormalized(): String =
        when (vpnProtocol.trim().lowercase()) {
            "tls13", "tls", "tls1.3" -> "tls13"
            "tls12", "tls1.2" -> "tls12"
            else -> "quic"
        }

    companion object {
        const val SESSION_INTENT_FRESH = "Fresh"
        const val SESSION_INTENT_HOT_HANDOFF = "HotHandoff"
    }
}
