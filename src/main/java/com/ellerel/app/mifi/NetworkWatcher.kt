/*
 * Turns ConnectivityManager network callbacks into network_change events in ConnectionJournal,
 * then sends a wakeup on runtime.upstreamWakeups after each one it journals. Every callback goes
 * through record, which picks a transport label and logs it with the network handle. Per-network
 * maps keep the last transport and the last capability and link-property signatures. Repeated
 * callbacks with unchanged data therefore write nothing and send no wakeup. onLost clears all
 * three maps after its final record.
 */
package com.ellerel.app.mifi

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.ellerel.app.core.ConnectionJournal
import org.json.JSONArray
import org.json.JSONObject
import java.net.Inet4Address

internal class NetworkWatcher(
    private val connectivity: ConnectivityManager,
    private val runtime: DawnMiFiRuntime,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Last resolved label per network, which record reuses once the network's capabilities can no
     * longer be read.
     */
    private val transports = mutableMapOf<Network, String>()
    /**
     * Last capability signature per network, such as "true:false:true:false" for validated Wi-Fi
     * without a captive portal.
     */
    private val caps = mutableMapOf<Network, String>()
    private val links = mutableMapOf<Network, String>()

    private fun record(n: Network, reason: String, extra: JSONObject = JSONObject()) {
        val nc = connectivity.getNetworkCapabilities(n)
        // Fall back to the last known transport when capabilities are no longer available.
        val transport = when {
            nc?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            nc?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            else -> transports[n] ?: "unknown"
        }
        transports[n] = transport
        extra.put("network_handle", n.networkHandle).put("transport", transport)
        ConnectionJournal.event("network_change", reason, extra)
    }

    override fun onAvailable(n: Network) {
        record(n, "available")
        runtime.upstreamWakeups.trySend(Unit)
    }

    override fun onLost(n: Network) {
        // Recorded before the maps are cleared, so record can still fall back to the cached
        // transport label.
        record(n, "lost")
        transports.remove(n)
        caps.remove(n)
        links.remove(n)
        runtime.upstreamWakeups.trySend(Unit)
    }

    override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
        // Only record when the relevant capability signature actually changed.
        val sig = "${c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}:" +
            "${c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}:" +
            "${c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}:" +
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        // put returns the previous value, so the first callback for a network (previous null) and
        // any real change both get recorded.
        if (caps.put(n, sig) != sig) {
            record(
                n,
                "capabilities_changed",
                JSONObject()
                    .put("validated", c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    .put("captive", c.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)),
            )
            runtime.upstreamWakeups.trySend(Unit)
        }
    }

    override fun onLinkPropertiesChanged(n: Network, p: LinkProperties) {
        // The whole LinkProperties text serves as the signature, so a change in any field is
        // recorded, even fields left out of the event.
        val sig = p.toString()
        if (links.put(n, sig) != sig) {
            record(
                n,
                "link_changed",
                JSONObject()
                    .put("interface", p.interfaceName)
                    .put("ipv4_address_count", p.linkAddresses.count { it.address is Inet4Address })
                    .put("ipv4_dns", JSONArray(p.dnsServers.filterIsInstance<Inet4Address>().map { it.hostAddress }))
                    .put("ipv4_default_route", p.routes.any { it.isDefaultRoute && it.destination.address is Inet4Address }),
            )
            runtime.upstreamWakeups.trySend(Unit)
        }
    }
}
