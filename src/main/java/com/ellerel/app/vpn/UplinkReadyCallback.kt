/*
 * Counts down a shared latch when a network becomes available or reports internet capability;
 * countDown does nothing once the count reaches zero, so both callbacks may fire.
 */
package com.ellerel.app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CountDownLatch

class UplinkReadyCallback(
    private val latch: CountDownLatch,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        latch.countDown()
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            latch.countDown()
        }
    }
}
