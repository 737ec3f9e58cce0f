package com.ellerel.app.mifi

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/** Advertises the management API on the LAN over mDNS, so a management app finds it without an address. */
object DawnMiFiNsd {
    private var registered = false

    /** Registers once; a failed registration may be retried by a later call. Never throws. */
    @Synchronized
    fun advertise(context: Context) {
        if (registered) return
        runCatching {
            val nsd = context.applicationContext.getSystemService(NsdManager::class.java) ?: return
            val info = NsdServiceInfo().apply {
                serviceName = "dawnmifi"
                serviceType = "_dawnmifi._tcp"
                port = DawnMiFi.PORT
            }
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) { Log.i(TAG, "advertised ${info.serviceName}") }
                override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) { synchronized(this@DawnMiFiNsd) { registered = false } }
                override fun onServiceUnregistered(info: NsdServiceInfo) {}
                override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
            })
            registered = true
        }.onFailure { Log.w(TAG, "advertise: ${it.message}") }
    }

    private const val TAG = "DawnMiFiNsd"
}
