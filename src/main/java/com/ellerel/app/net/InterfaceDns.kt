package com.ellerel.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Gathers, across ALL non-VPN networks, the first interface *name* passing
 * [PhysPath.keepIface] and the networks' own DNS resolvers.
 *
 * Every non-VPN network is read rather than only the active one.
 */
object InterfaceDns {
    /**
     * @param ifaceKey a keepIface-passing physical interface (empty if none up)
     * @param servers  the DNS resolvers of all non-VPN networks, de-duplicated, in order
     */
    data class Read(val ifaceKey: String, val servers: List<String>)

    fun read(context: Context): Read {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            /**
             * Without a ConnectivityManager the result is empty: no interface and no resolvers.
             */
            as? ConnectivityManager ?: return Read("", emptyList())
        val nets = runCatching { cm.allNetworks }.getOrDefault(emptyArray())
        var ifaceKey = ""
        val servers = ArrayList<String>()
        for (net in nets) {
            val caps = runCatching { cm.getNetworkCapabilities(net) }.getOrNull() ?: continue
            // VPN networks are skipped so the tunnel's own interface and resolvers never appear in
            // the result.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val lp = runCatching { cm.getLinkProperties(net) }.getOrNull() ?: continue
            val name = lp.interfaceName.orEmpty()
            // Only the first qualifying network sets the key. Later networks still add resolvers
            // but never replace it.
            if (name.isNotEmpty() && PhysPath.keepIface(name) && ifaceKey.isEmpty()) ifaceKey = name
            for (addr in lp.dnsServers) {
                val ip = addr.hostAddress?.trim().orEmpty()
                // The list check keeps first-seen order across networks and drops repeats.
                if (ip.isNotEmpty() && ip !in servers) servers.add(ip)
            }
        }
        return Read(ifaceKey, servers)
    }
}
