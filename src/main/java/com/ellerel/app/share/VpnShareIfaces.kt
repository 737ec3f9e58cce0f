package com.ellerel.app.share

import java.io.File

object VpnShareIfaces {
    fun isDownstreamName(name: String): Boolean = name in VpnShareScript.DOWNSTREAM_CANDIDATES

    fun isTunName(name: String): Boolean = name in VpnShareScript.TUN_CANDIDATES

    /**
     * Kernel interface state. A missing interface directory is down; a missing operstate file is treated as up,
     * as are the "up" and "unknown" states and an empty operstate.
     */
    fun ifaceUp(name: String, sysClassNet: File = File("/sys/class/net")): Boolean {
        val dir = File(sysClassNet, name)
        if (!dir.isDirectory) return false
        val operstate = File(dir, "operstate")
        // The operstate check only runs when the file exists.
        if (!operstate.isFile) return true
        return try {
            val text = operstate.readText().trim()
            text == "up" || text == "unknown" || text.isEmpty()
        } catch (e: Exception) {
            false
        }
    }

    fun listUp(names: List<String>, sysClassNet: File = File("/sys/class/net")): List<String> =
        names.filter { ifaceUp(it, sysClassNet) }

    fun downstreamUp(sysClassNet: File = File("/sys/class/net")): List<String> =
        listUp(VpnShareScript.DOWNSTREAM_CANDIDATES, sysClassNet)

    /**
     * When several tun candidates are up, the first in candidate order wins.
     */
    fun activeTun(sysClassNet: File = File("/sys/class/net")): String? =
        VpnShareScript.TUN_CANDIDATES.firstOrNull { ifaceUp(it, sysClassNet) }
}
