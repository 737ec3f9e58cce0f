/*
 * Picks which saved Wi-Fi network to join from the latest scan, or none.
 */
package com.ellerel.app.mifi

object WifiAutoConnectPolicy {
    const val RETRY_MS = 60_000L
    fun choose(
        enabled: Boolean,
        connected: Boolean,
        saved: List<RouterSettings.Wifi>,
        scan: List<DawnMiFiWifi.ScanNet>,
        triedAt: Map<String, Long>,
        now: Long,
    ): RouterSettings.Wifi? {
        if (!enabled || connected) return null
        // A missing RSSI counts as -100, so such results fall below the -85 floor.
        val seenBySsid = scan.filter { (it.rssi ?: -100) >= -85 }.groupBy { it.ssid }
        // A network never tried defaults to -RETRY_MS, so it passes the retry check even when now
        // is 0.
        return saved
            .filter { seenBySsid.containsKey(it.ssid) && now - (triedAt[it.ssid] ?: -RETRY_MS) >= RETRY_MS }
            .filter { wifi -> seenBySsid[wifi.ssid].orEmpty().any { it.security == wifi.security } }
            .maxWithOrNull(
                compareBy<RouterSettings.Wifi> { it.priority }
                    .thenBy { wifi -> seenBySsid[wifi.ssid].orEmpty().maxOfOrNull { it.rssi ?: -100 } ?: -100 },
            )
    }
}
