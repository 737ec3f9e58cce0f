/*
 * Keeps learned DNS current by calling LearnedDns.learnFromSystem once at start, then again
 * whenever the default network becomes available or its link properties change, passing whether
 * ElleRelService is running. After the first call, start returns early.
 */
package com.ellerel.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network

import com.ellerel.app.vpn.ElleRelService

object LearnedDnsWatcher {
    @Volatile private var started = false

    fun start(context: Context) {
        if (started) return
        started = true
        val app = context.applicationContext
        // One synchronous read at start, before any network change.
        learn(app)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        runCatching {
            // The callback captures app, so it holds the application context rather than the
            // caller's.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = learn(app)
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = learn(app)
            })
        }
    }

    private fun learn(app: Context) {
        // Any exception from learning is swallowed here, so one failed read never escapes into a
        // network callback.
        runCatching { LearnedDns.learnFromSystem(app, ElleRelService.isRunning()) }
    }
}
